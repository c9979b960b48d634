package com.galnelix.education.download;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.bokecc.sdk.mobile.download.DownloadListener;
import com.galnelix.education.activity.MainActivity;
import com.galnelix.education.activity.MainActivityTest;
import com.galnelix.education.phone.R;
import com.galnelix.host.AppHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules the download jobs rest on: DownloadItem's progress messages, tab 3's delete button. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class DownloadRulesTest {

	@Test
	public void progressIsToldOnlyOnARiseOfAPointOrMoreAndOnlyUpTo100() {
		final List<String> told = new ArrayList<String>();
		DownloadItem item = new DownloadItem("1010101", "vid1010101", false);
		item.setHandler(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				if (msg.what == DownloadItem.UPDATE_PROCESS) {
					told.add(msg.getData().getInt("progress") + "=" + msg.getData().getString("progressText"));
				}
			}
		});
		DownloadListener listener = item.getDownloadListener();
		long[] done = { 5, 10, 19, 20, 5, 1010, 1000 };
		long[] size = { 1000, 1000, 1000, 1000, 0, 1000, 1000 };
		for (int i = 0; i < done.length; i++) {
			listener.handleProcess(done[i], size[i], "");
		}
		item.setStop(true); // paused, cancelled or stopped: late reports are dropped
		listener.handleProcess(1000, 1000, "");
		shadowOf(Looper.getMainLooper()).idle();

		// 0.5%, and 1.9% after 1%, are no rise of a point; size 0 and 101% are past 100
		assertEquals("[1=1%, 2=2%, 100=100%]", told.toString());
	}

	@Test
	public void deleteButtonTellsTheModeAndWhetherAnythingIsTicked() {
		String user = DownloadJobsTest.logIn(true);
		DownLoadDb.init(RuntimeEnvironment.getApplication());
		MainActivity main = MainActivityTest.startMain();
		AppHost.idleFor(1100);
		DownloadActivity tab = (DownloadActivity) DownloadJobsTest.openTab(main, R.id.download_page_view);
		Button button = (Button) tab.findViewById(R.id.button);
		assertEquals(View.GONE, button.getVisibility()); // nothing to delete

		DownloadJobsTest.leftover(user, "101", "1010102", "A", 2000L, 1);
		DownloadJobsTest.leftover(user, "102", "1020101", "B", 1000L, 1);
		tab.findViewById(R.id.title_item_view1).findViewById(R.id.item_view).performClick();
		AppHost.idleFor(50);
		assertEquals(View.VISIBLE, button.getVisibility());
		assertEquals("删除", button.getText().toString());

		List<String> texts = new ArrayList<String>();
		button.performClick();
		texts.add(button.getText().toString());
		tick(tab, "A");
		texts.add(button.getText().toString());
		tick(tab, "B");
		tick(tab, "A");
		texts.add(button.getText().toString()); // B is still ticked
		tick(tab, "B");
		texts.add(button.getText().toString());
		button.performClick();
		texts.add(button.getText().toString());
		button.performClick();
		tick(tab, "A");
		tab.findViewById(R.id.title_item_view2).findViewById(R.id.item_view).performClick(); // another sort leaves the mode
		texts.add(button.getText().toString());
		assertEquals("[取消, 删除选中, 删除选中, 取消, 删除, 删除]", texts.toString());
		AppHost.idleFor(50);
		assertEquals(View.GONE, DownloadJobsTest.downloadRow(tab, "A").findViewById(R.id.check_box).getVisibility());
	}

	private static void tick(DownloadActivity tab, String title) {
		AppHost.idleFor(50);
		((CheckBox) DownloadJobsTest.downloadRow(tab, title).findViewById(R.id.check_box)).performClick();
	}
}
