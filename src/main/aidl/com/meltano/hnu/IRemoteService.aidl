package com.meltano.hnu;

import com.meltano.hnu.ITaskCallback;

interface IRemoteService {
    void setUserInfo(in Map vals);
    void registerCallback(ITaskCallback cb);
    void unregisterCallback(ITaskCallback cb);
    boolean isMqttAlive();
    void connectMqttRightNow();
}
