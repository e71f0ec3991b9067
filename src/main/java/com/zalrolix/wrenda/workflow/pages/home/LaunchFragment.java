/*
 * Fragment that only inflates the launch layout, with no state and nothing to release.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.BaseFragment;

public class LaunchFragment extends BaseFragment {
	
	public LaunchFragment()
	{
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Not attached to the container here; the fragment manager adds the returned view.
		return inflater.inflate(R.layout.fragment_launch, container, false);
	}
	
	@Override
	protected void release() {}
}
