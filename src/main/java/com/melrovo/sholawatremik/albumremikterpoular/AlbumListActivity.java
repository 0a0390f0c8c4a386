package com.melrovo.sholawatremik.albumremikterpoular;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import java.util.ArrayList;

/**
 * The launcher. It lists the album screens, the activities the manifest declares with this one
 * as their parent, by their labels, and opens the one tapped. Its class name is the one entry of
 * R.array.activity_000_classes, so Up from an album screen comes back here.
 */
public class AlbumListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private final ArrayList<ActivityInfo> albums = new ArrayList<ActivityInfo>();

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        PackageManager packageManager = this.getPackageManager();
        ArrayList<CharSequence> titles = new ArrayList<CharSequence>();
        try {
            for (ActivityInfo activityInfo : packageManager.getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                if (this.getClass().getName().equals(activityInfo.parentActivityName)) {
                    this.albums.add(activityInfo);
                    titles.add(activityInfo.loadLabel(packageManager));
                }
            }
        }
        catch (PackageManager.NameNotFoundException nameNotFoundException) {
            // The app's own package is always installed.
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener(this);
        this.setContentView(listView);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int n, long l) {
        this.startActivity(new Intent().setClassName(this, this.albums.get(n).name));
    }
}
