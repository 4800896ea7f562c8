/*
 * Shows one store full screen in StoreFragment, taking the store from the intent extra. If the
 * extra has no title, the full store is looked up in the application's store list or requested
 * from the server. A server response replaces the store shown in the fragment and the action bar
 * title. The fragment is also set to show its search and sort button.
 */
package com.torlerex.android.stores;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.android.volley.Response;
import com.torlerex.android.BlackFridayApplication;
import com.torlerex.android.R;
import com.torlerex.android.model.Store;
import com.torlerex.android.net.API;
import com.torlerex.android.net.APIRequest;

/**
 * Displays a single store full screen style
 */
public class StoreActivity extends AppCompatActivity{

    public static final String EXTRA_STORE = "store";
    StoreFragment storeFragment;
    private Store store = null;
    private ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_store);

        storeFragment = (StoreFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);

        Intent intent = getIntent();
        store = intent.getParcelableExtra(EXTRA_STORE);

        // A missing title is taken to mean the extra holds only partial store data.
        if(store != null && store.getTitle() == null){
            setStoreFromListOrRequest();
        }

        actionBar = getSupportActionBar();

        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setLogo(R.drawable.ic_menu_logo);

        // When a request was started, this still shows the partial store's title and the fragment
        // gets the partial store until the response replaces both.
        actionBar.setTitle(store.getTitle());

        storeFragment.setStore(store);
        storeFragment.setShowsSearchAndSortButton(true);


    }

    private void setStoreFromListOrRequest() {
        // A store already held by the application object is used directly, without a network
        // request.
        Store s =  BlackFridayApplication.getInstance().getStore(store);
        if(s == null){
            APIRequest<Store> request = API.storeRequest(store, new Response.Listener<Store>() {
                @Override
                public void onResponse(Store response) {
                    store = response;
                    // The fragment and title are updated only while the fragment reference is set.
                    if(storeFragment != null) {
                        storeFragment.setStore(store);
                        actionBar.setTitle(store.getTitle());
                    }
                }
            }, null);

            BlackFridayApplication.addRequest(request);
        }else{
            store = s;
        }
    }

}
