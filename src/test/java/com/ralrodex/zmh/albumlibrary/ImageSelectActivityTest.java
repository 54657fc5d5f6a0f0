/*
 * Runs the album picker end to end. Three pictures go into the media store, and AlbumPicker builds
 * the launch intent from a plain caller activity; that intent then starts ImageSelectActivity.
 * With a limit of two, three taps must keep the first two choices in the order chosen and refuse
 * the third. The activity must then return their content URIs with RESULT_OK.
 */
package com.ralrodex.zmh.albumlibrary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.Button;
import android.widget.GridView;

import com.ralrodex.zmh.MediaStoreProvider;
import com.ralrodex.zmh.R;
import com.ralrodex.zmh.StandInTest;
import com.ralrodex.zmh.albumlibrary.engine.PicassoEngine;
import com.ralrodex.zmh.albumlibrary.util.IntentExtras;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class ImageSelectActivityTest extends StandInTest {

    @Test
    public void picksUpToTheLimitInOrder() throws Exception {
        MediaStoreProvider media = MediaStoreProvider.install();
        for (int color : new int[]{Color.RED, Color.GREEN, Color.BLUE}) {
            media.addPicture("Camera", 40, 30, color);
        }
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The framework does not start the picker here; the intent the caller asked to start is
        // taken from its shadow and used to build the activity directly.
        AlbumPicker.with(caller).setup().setMaxCount(2).setImageEngine(new PicassoEngine()).setFlag(false).startForResult(300);
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        ImageSelectActivity picker = Robolectric.buildActivity(ImageSelectActivity.class, request).setup().get();
        GridView grid = picker.findViewById(R.id.pictureGrid);
        waitUntil(() -> grid.getChildCount() == 3);

        // Taps cells 2, 0 and then 1; with the limit of 2 the tap on cell 1 adds nothing, so the
        // done label is formatted with 2 and 2 and cell 1's button stays blank. Cells 2 and 0 come
        // back as media ids 3 and 1 in that order, so the result follows the order of choosing.
        for (int i : new int[]{2, 0, 1}) {
            grid.getChildAt(i).findViewById(R.id.choose_btn).performClick();
        }
        Button done = picker.findViewById(R.id.doneBtn);
        assertEquals(picker.getString(R.string.album_done, 2, 2), done.getText().toString());
        assertEquals("", ((Button) grid.getChildAt(1).findViewById(R.id.choose_btn)).getText().toString());
        done.performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        List<Uri> picked = IntentExtras.getUriList(shadowOf(picker).getResultIntent());
        assertEquals(2, picked.size());
        assertEquals("content://media/external/images/media/3", picked.get(0).toString());
        assertEquals("content://media/external/images/media/1", picked.get(1).toString());
    }
}
