/*
 * Lists app categories read from the dictionary table, each with up to four account icons and a
 * count. Every category is matched against all public accounts by its name within the account's
 * comma-separated app types, and its count comes from AppUtil.calculation. Tapping a category
 * opens SortAppActivity with its name and value.
 */
package com.meltano.hnu.ui.fragment;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.meltano.hnu.R;
import com.meltano.hnu.ui.activity.publicnum.SortAppActivity;
import com.meltano.hnu.ui.adapter.DictDataViewAdapter;
import com.meltano.hnu.ui.base.BaseMSCFragment;
import com.meltano.hnu.uitls.AppUtil;
import com.meltano.hnu.uitls.ormLite.DictDataAccount;
import com.meltano.hnu.uitls.ormLite.DictDataAccountDao;
import com.meltano.hnu.uitls.ormLite.PublicAccount;
import com.meltano.hnu.uitls.ormLite.PublicAccountDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AppSortFragment extends BaseMSCFragment {
    private DictDataViewAdapter type_adapter;
    /**
     * Replaced by the query below and read by position in the click listener, so it must stay the
     * same list the adapter shows.
     */
    List<DictDataAccount> appTypes = new ArrayList<DictDataAccount>();
    @Override
    protected Object onCreateTaskLoadData(Object... params) {
        return null;
    }

    @Override
    protected Object onEndTaskAddView(Object result) {
        convertView = inflater.inflate(R.layout.fragment_sort_app, null);

        ((ViewGroup) getView()).removeAllViews();
        ((ViewGroup) getView()).addView(convertView);
        ListView app_type_list = (ListView) convertView.findViewById(R.id.app_type_list);

        try {
            appTypes = DictDataAccountDao.queryDictDataAccount("6");
            List<PublicAccount> accs = PublicAccountDao.getAllPublicAccount();
            for(DictDataAccount dict : appTypes){

                for(PublicAccount publicAccount : accs){

                    // Once a category holds four icons the remaining accounts are skipped for it.
                    if(dict.getIcons().size() >= 4){
                        break;
                    }
                    // Both sides are wrapped in commas so a name only matches a whole
                    // comma-separated entry. For example, ",AB," does not contain ",B,".
                    if(("," + publicAccount.getAppType()+",").indexOf("," + dict.getDictdataName()+",") != -1){
                        dict.getIcons().add(publicAccount.getHeadImg());
                    }
                }

                // The count is stored as text, e.g. seven matches become "7".
                dict.other = String.valueOf(AppUtil.calculation(dict.getDictdataName()).size());
            }
        } catch (SQLException e) {
            // A failure stops the loop; categories done before it keep their icons and counts, and
            // if the first query failed appTypes keeps its previous, initially empty, list.
            e.printStackTrace();
        }

        type_adapter = new DictDataViewAdapter(appTypes, getActivity(), getImageFetcherInstance(getActivity()));
        app_type_list.setAdapter(type_adapter);

        //注册事件
        app_type_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                Intent intentMess = new Intent();
                intentMess.putExtra("typeName", appTypes.get(arg2).dictdataName);
                intentMess.putExtra("typeValue", appTypes.get(arg2).dictdataValue);
                intentMess.setClass(getActivity(), SortAppActivity.class);
                startActivity(intentMess);
            }
        });

        return null;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
