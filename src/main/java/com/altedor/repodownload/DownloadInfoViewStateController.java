/*
 * Fills an inflated info view with a file's size, the usable space StorageTools reports for public
 * storage, and a coloured verdict on whether the file fits. The constructor that takes a filename
 * inflates one layout and shows the name. The other constructor inflates a different layout
 * without it. The type set by each constructor later picks which no-space message appears.
 * updateState writes the rows, runs FileSizeAnalyzer through DownloadStates, keeps the result for
 * isHaveNoStorageSpace and colours the verdict text.
 */
package com.altedor.repodownload;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altedor.tools.BytesTools;
import com.altedor.tools.StorageTools;

public final class DownloadInfoViewStateController
{
	private static final int TYPE_A = 0;
	private static final int TYPE_B = 1;

	/**
	 * Starts as no space, so isHaveNoStorageSpace reports true until updateState has run.
	 */
	private int storageState = StorageState.STORAGE_HAVE_NO_SPACE;
	private int type;
	private View reportVew;

	public boolean isHaveNoStorageSpace() 
	{
		return getStorageState() == StorageState.STORAGE_HAVE_NO_SPACE;
	}

	public DownloadInfoViewStateController(ViewGroup parent)
	{
		Context context = parent.getContext();
		reportVew = LayoutInflater.from(context).inflate(R.layout.youtube_download_info, parent, false);
		type = TYPE_B;
	}

	public DownloadInfoViewStateController(ViewGroup parent, String filename)
	{
		Context context = parent.getContext();
		reportVew = LayoutInflater.from(context).inflate(R.layout.download_info_dialog, parent, false);
		setTextFor(reportVew, R.id.filename, R.string.name_text, filename);
		type = TYPE_A;
	}

	/**
	 * Returns state constant of cuurent information
	 * @see FileSizeAnalyzer
	 */
	public int getStorageState()
	{
		return storageState;
	}

	public void updateState(final long filelength)
	{
		setTextFor(reportVew, R.id.length, R.string.size_text, ""+BytesTools.format(filelength));
		final long availableSpace = StorageTools.usableSizeOfPublicStorage();
		setTextFor(reportVew, R.id.available, R.string.available_space_text, BytesTools.format(availableSpace));
		
		// analyseState returns a string resource id rather than a state constant, and it updates
		// storageState as a side effect. For example, a 100 MB file with 110 MB free leaves less
		// than the 25 MB margin, which gives no_more_space_warning drawn in orange.
		int state = DownloadStates.analyseState(this, filelength, availableSpace);
		coloringStateTf(setTextFor(reportVew, R.id.state, R.string.state_text, state), state);
	}

	private TextView setTextFor(final View view, int stringResName, int resStringValue, String value)
	{
		TextView tv = textValueOf(view, stringResName, resStringValue);
		tv.setText(value);
		return tv;
	}

	private TextView setTextFor(final View view, int stringResName, int resStringValue, int resStringIdValue)
	{
		TextView tv = textValueOf(view, stringResName, resStringValue);
		tv.setText(resStringIdValue);
		return tv;
	}

	/**
	 * stringResName is the id of a row view, not a string. The row must contain R.id.name, which
	 * receives the label resource, and R.id.value, which is returned for the caller to fill.
	 */
	private TextView textValueOf(final View view, int stringResName, int resStringValue)
	{
		((TextView) view.findViewById(stringResName).findViewById(R.id.name)).setText(resStringValue);
		return ((TextView) view.findViewById(stringResName).findViewById(R.id.value));
	}

	private void coloringStateTf(TextView tf, int state)
	{
		tf.setTextColor(DownloadStates.buildDefaultStateColor(state));
	}

	public View getView()
	{
		return reportVew;
	}


	private static final class DownloadStates
	{

		public static int analyseState(DownloadInfoViewStateController controller, long filelength, long availableSpace)
		{
			int state = FileSizeAnalyzer.analyse(filelength, availableSpace);
			// Written here so that getStorageState and isHaveNoStorageSpace reflect the most
			// recent updateState call.
			controller.storageState = state;
			switch (state)
			{
				// The file does not fit, or under 25 MB would remain; see FileSizeAnalyzer.
				case StorageState.STORAGE_HAVE_NO_SPACE: return controller.type == TYPE_A?R.string.no_more_space_error:R.string.youtube_no_more_space_error;
				case StorageState.STORAGE_LEAD_TO_LESS_SPACE: return R.string.no_more_space_warning;
				default: return R.string.more_space_available;
			}
		}

		/**
		 * The keys are the string ids returned by analyseState, and any other value throws
		 * IllegalArgumentException.
		 */
		public static int buildDefaultStateColor(int state)
		{
			switch (state)
			{
				case R.string.more_space_available: return Color.parseColor("#067900");
				case R.string.no_more_space_warning: return Color.parseColor("#ff9f1d");
				case R.string.no_more_space_error:
				case R.string.youtube_no_more_space_error: return Color.parseColor("#ff0000");
			}
			throw new IllegalArgumentException();
		}
	}

}
