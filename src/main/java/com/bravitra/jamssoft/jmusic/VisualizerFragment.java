package com.bravitra.jamssoft.jmusic;

import android.support.v4.app.Fragment;

/**
 * PlayerActivity's "virtualizerFragment". MyVisualizer already fills fragment_container and takes
 * its touches, so this fragment has no view of its own (onCreateView stays null) and only marks
 * the visualizer as the shown page.
 */
public class VisualizerFragment extends Fragment {
	public VisualizerFragment() {
	}
}
