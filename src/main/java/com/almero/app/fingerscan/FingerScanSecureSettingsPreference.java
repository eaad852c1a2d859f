/*
 * A preference row that shows an icon, a title, a lock-state label and a finger mark from its own
 * layout. Each setter stores its value in a field and also writes it to the view when one is
 * bound; onBindView reapplies all stored values whenever the framework binds the row, so values
 * set before the view exists still appear.
 */
package com.almero.app.fingerscan;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class FingerScanSecureSettingsPreference extends Preference {

	private final String TAG = FingerScanSecureSettingsPreference.class.getSimpleName();

	/**
	 * Lock-state codes shared with the activity, which maps provider and keyguard values onto them
	 * before calling setPreferenceState.
	 */
	public static final int NONE = 0;
	public static final int PATTERN = 1;
	public static final int PIN = 2;
	public static final int PASSWORD = 3;
	public static final int FACE = 4;
	public static final int ACCOUNT = 5;

	private TextView mTitleView;
	private TextView mStateView;
	private ImageView mImageView; // preference icon image
	private ImageView mFingerImageView; // finger mark image

	private Context mContext;

	private int mImageId;
	private String mTitleTxt;
	private String mStateTxt;

	private boolean mIsFingerUsed;

	public FingerScanSecureSettingsPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		setLayoutResource(R.layout.secure_settings_preference);
		mContext = context;
		// Requires a title in the XML attributes; with none, getTitle() returns null and
		// toString() throws NullPointerException.
		mTitleTxt = getTitle().toString();
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		return super.onCreateView(parent);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		// Views are looked up by id on each bind; a layout missing an id leaves that field null,
		// and the null checks below skip it.
		mImageView = (ImageView) view.findViewById(R.id.image);
		mTitleView = (TextView) view.findViewById(R.id.title);
		mStateView = (TextView) view.findViewById(R.id.state);
		mFingerImageView = (ImageView) view.findViewById(R.id.image_finger_mark);

		if (mImageView != null) {
			mImageView.setImageResource(mImageId);
		}

		if (mTitleView != null) {
			mTitleView.setText(mTitleTxt);
		}

		if (mStateView != null) {
			mStateView.setText(mStateTxt);
		}

		if (mFingerImageView != null) {
			if (mIsFingerUsed) {
				mFingerImageView.setVisibility(View.VISIBLE);
			} else {
				mFingerImageView.setVisibility(View.INVISIBLE);
			}
		}
	}

	public void setPreferenceImage(int imageId) {
		this.mImageId = imageId;
		if (mImageView != null) {
			mImageView.setImageResource(mImageId);
		}
	}

	public void setPreferenceTitle(String title) {
		this.mTitleTxt = title;
		if (mTitleView != null) {
			mTitleView.setText(mTitleTxt);
		}
	}

	/**
	 * Codes outside NONE to ACCOUNT, such as -1, hit default and keep the previous label text,
	 * which is null before the first valid call.
	 */
	public void setPreferenceState(int status, boolean isFingerUsed) {
		mIsFingerUsed = isFingerUsed;

		switch (status) {
		case NONE: mStateTxt = "NONE"; break;
		case PATTERN: mStateTxt = "PATTERN"; break;
		case PIN: mStateTxt = "PIN"; break;
		case PASSWORD: mStateTxt = "PASSWORD"; break;
		case FACE: mStateTxt = "FACE"; break;
		case ACCOUNT: mStateTxt = "ACCOUNT"; break;
		default:
			break;
		}
		
		if (mStateView != null) {
			mStateView.setText(mStateTxt);
		}
		if (mFingerImageView != null) {
			if (mIsFingerUsed) {
				mFingerImageView.setVisibility(View.VISIBLE);
			} else {
				mFingerImageView.setVisibility(View.INVISIBLE);
			}
		}
	}
}
