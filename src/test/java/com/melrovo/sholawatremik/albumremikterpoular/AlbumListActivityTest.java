/*
 * Robolectric test that finds the app's launcher activity and checks that its list shows thirteen
 * albums, with the first and last titles taken from string resources, and that tapping the last
 * row starts the Audio372481 screen.
 */
package com.melrovo.sholawatremik.albumremikterpoular;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlbumListActivityTest {
    @Test
    public void theLauncherListsTheAlbumsAndOpensTheOneTapped() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolving a MAIN/LAUNCHER intent for this package, rather than naming a class, makes the
        // test follow whichever activity the manifest marks as the launcher.
        ActivityInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0).activityInfo;
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.name).asSubclass(Activity.class), main).setup().get();
        // The list is taken as the first child of the content frame, so it must be the root view
        // of the launcher's layout.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

        assertEquals(13, list.getCount());
        assertEquals(activity.getString(R.string.Audio306492_activity_title), list.getItemAtPosition(0).toString());
        assertEquals(activity.getString(R.string.Audio372481_activity_title), list.getItemAtPosition(12).toString());
        // Passing a null view still reaches the list's item click listener with position 12 and id
        // 12.
        list.performItemClick(null, 12, 12);
        assertEquals(activity.getPackageName() + ".Audio372481", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
