package com.zalrolix.wrenda.workflow.pages.home;

import static org.junit.Assert.assertNotNull;

import com.zalrolix.wrenda.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	@Test
	public void launchShowsTheStartScreen() {
		StartActivity activity = AppTestSupport.start();
		System.out.println("SCREEN " + activity.getClass().getSimpleName() + " " + AppTestSupport.texts(activity));
		assertNotNull(activity);
	}
}
