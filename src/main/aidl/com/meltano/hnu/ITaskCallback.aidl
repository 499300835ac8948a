package com.meltano.hnu;

interface ITaskCallback {
    void actionPerformed(in Map val);
}
