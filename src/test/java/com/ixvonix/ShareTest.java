/*
 * Opens ShareActivity with a cached hitokoto and checks that the prefilled text joins content and
 * source with "——". The fab must send that text as ACTION_SEND wrapped in a chooser. Blank text
 * must be refused with an error on the input layout and no activity started, and the up item must
 * finish the activity.
 */
package com.ixvonix;

import android.content.Intent;
import android.support.design.widget.TextInputLayout;

import com.ixvonix.refresh.RefreshTool;
import com.ixvonix.ui.ShareActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: share the current hitokoto; the up arrow goes back */
public class ShareTest extends AppTestBase {

    @Test
    public void sharesPrefilledTextAndRefusesEmpty() {
        // Cached before the activity is built, so setup can prefill from it.
        RefreshTool.cacheHitokoto("{\"hitokoto\":\"书山有路\",\"source\":\"韩愈\"}");
        ShareActivity a = Robolectric.buildActivity(ShareActivity.class).setup().get();
        assertEquals("分享内容", a.getSupportActionBar().getTitle());
        TextInputLayout input = (TextInputLayout) a.findViewById(R.id.act_share_content);
        assertEquals("书山有路——韩愈", input.getEditText().getText().toString());
        a.findViewById(R.id.act_share_share_fab).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("书山有路——韩愈", send.getStringExtra(Intent.EXTRA_TEXT));

        // Two spaces are refused just like empty text.
        input.getEditText().setText("  ");
        a.findViewById(R.id.act_share_share_fab).performClick();
        assertEquals("分享内容不能为空", input.getError());
        // No chooser is started for the refused share.
        assertNull(shadowOf(a).getNextStartedActivity());

        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.isFinishing());
    }
}
