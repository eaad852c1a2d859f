/*
 * Shows two hand pages in a ViewFlipper, each with five finger buttons, so ten fingers are
 * numbered 0–4 on the left page and 5–9 on the right. A cursor over the fingerprint template
 * provider is watched for changes, and each change redraws every finger from its row's _type:
 * fingerprint only, linked app, or linked contact. Tapping a finger that has a row opens a menu to
 * link an app, link a contact, or remove the template. Each choice writes to that finger's
 * provider row, and the observer redraw shows the result. Launcher apps load in the background so
 * linked-app icons can be resolved. On destroy, the caller's pending intent is sent if any finger
 * is still enrolled.
 */
package com.almero.app.fingerscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.crucialtec.biometric.FingerprintHandler;
import com.almero.app.fingerscan.item.AppItem;
import com.almero.app.fingerscan.item.DialogItem;
import com.almero.app.fingerscan.widget.ApplinkList;
import com.almero.app.fingerscan.widget.FingerEx;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FingerScanQLEnrolActivity extends Activity implements View.OnClickListener {
	/**
	 * Receives the app picked in showLinkAppDialog; doDialogItem's implementation writes it to the
	 * tapped finger's row as _type 2.
	 */
	public interface TemplateAssignListener {
		public void onAssign(AppItem assignedItem);
	}

	/**
	 * Receives the row position picked in showAssignAppDialog, which doDialogItem matches against
	 * the DIALOG_ITEM_* constants.
	 */
	public interface DialoglClickListener {
		public void onClick(int index);
	}

	/**
	 * Request code passed to startActivityForResult and matched again in onActivityResult.
	 */
	private final int CONTACT_PICKER_RESULT = 1001;

	private final String TAG = FingerScanQLEnrolActivity.class.getSimpleName();
	/**
	 * Activities of this package are left out of the app list, so a finger cannot be linked to
	 * this launcher itself.
	 */
	private final String PACKAGE_NAME = "com.almero.app.fingerscan";

	/**
	 * Child indices of the ViewFlipper. changeFingerIndexFromID also uses RIGHT_HAND_VIEW to shift
	 * button numbers 0–4 up to 5–9.
	 */
	private final int LEFT_HAND_VIEW = 0;
	private final int RIGHT_HAND_VIEW = 1;

	private final int ENROLL_ERROR = 0;
	private final int ENROLLED = 1;
	private final int UNENROLLED = 2;

	/**
	 * Positions in AppAddItemList and AppRemoveItemList, so both arrays must keep the order
	 * applications, contacts, remove.
	 */
	private final int DIALOG_ITEM_APP = 0;
	private final int DIALOG_ITEM_CONTACTS = 1;
	private final int DIALOG_ITEM_REMOVE = 2;

	private final int PUBLISH_FINGER_PRESENT = 1;
	private final int PUBLISH_FINGER_SCANNING = 2;
	private final int PUBLISH_FINGER_SCANNED = 3;
	private final int PUBLISH_PROCESS = 4;
	private final int PUBLISH_ENROL = 5;
	private final int PUBLISH_ENROL_ASSIGN = 6;

	private final int INVALID_POSITION = -1;

	// view
	private ViewFlipper Content;
	private ApplinkList AppLinkListView;
	private ListView AppAssignListView;
	private Dialog EnrollTryDialog;
	private ImageView Fingerprint, FingerGuide, CurrentHand, EnrollStepOne,
			EnrollStepTwo, EnrollStepThree;
	private TextView Description, Alert;

	/**
	 * Last tapped finger, set in changeFingerIndexFromID. Dialog callbacks and onActivityResult
	 * read it later, after the menu or the contact picker returns, so it must not change in
	 * between.
	 */
	private int fingerIndex = INVALID_POSITION;
	/**
	 * Reset to 0 each time the enrol dialog is created.
	 */
	private int enrolCount = 0;

	private DialogItem[] AppAddItemList;
	private DialogItem[] AppRemoveItemList;
	/**
	 * Taken from the launching intent's "pending_intent" extra and sent from onDestroy.
	 */
	private PendingIntent pendingIntent = null;
	/**
	 * Keyed by the flattened component name, the same string stored in _component_name. It stays
	 * empty until AppLoader finishes, then the whole map is replaced.
	 */
	private HashMap<String, AppItem> applicationList = new HashMap<String, AppItem>();

	/**
	 * Non-null only while a load is running; both onPostExecute and onCancelled clear it.
	 */
	private AppLoader appLoader = null;
	private FingerprintHandler fingerprintHandler = null;
	/**
	 * Cancelled from the enrol dialog's cancel listener, and cleared only when cancel() reports
	 * success.
	 */
	private FingerprintHandler.Requester requester = null;

	/**
	 * Loads launchable apps off the main thread behind a cancellable progress dialog. Both ending
	 * paths redraw the fingers, so linked-app icons appear once the list is known.
	 */
	class AppLoader extends AsyncTask<Void, Object, HashMap<String, AppItem>> {
		Context context = null;
		ProgressDialog progressDialog = null;

		AppLoader(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(context, null,
					"Loading application...", true, true,
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							// Backing out of the progress dialog cancels the load. onCancelled
							// then runs instead of onPostExecute, and applicationList stays empty.
							cancel(true);
						}
					});

			// A touch outside the dialog does not close it, while Back still cancels it because
			// the cancelable flag passed to show() is true.
			progressDialog.setCanceledOnTouchOutside(false);

			super.onPreExecute();
		}

		@Override
		protected void onCancelled() {
			appLoader = null;

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			// Redraws so that finger states still show even though linked-app icons cannot be
			// looked up.
			updateFingerDrawable();

			super.onCancelled();
		}

		@Override
		protected HashMap<String, AppItem> doInBackground(Void... params) {
			PackageManager packageManager = context.getPackageManager();
			// A local map, built on the background thread and published to the field only in
			// onPostExecute on the UI thread.
			HashMap<String, AppItem> applicationList = new HashMap<String, AppItem>();

			// ACTION_MAIN with CATEGORY_LAUNCHER matches the activities that appear in the
			// launcher.
			Intent intent = new Intent(Intent.ACTION_MAIN, null);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);

			List<ResolveInfo> packageList = packageManager
					.queryIntentActivities(intent, 0);

			if (packageList != null) {
				for (ResolveInfo resolveInfo : packageList) {
					if (PACKAGE_NAME
							.equals(resolveInfo.activityInfo.applicationInfo.packageName))
						continue;

					AppItem appItem = new AppItem();
					appItem.icon = resolveInfo.loadIcon(packageManager);
					appItem.title = resolveInfo.loadLabel(packageManager)
							.toString();

					ComponentName componentName = new ComponentName(
							resolveInfo.activityInfo.applicationInfo.packageName,
							resolveInfo.activityInfo.name);

					// flattenToString joins package and class with a slash, e.g.
					// "com.example.mail/com.example.mail.Inbox". Two entries with the same
					// component keep the last one put.
					appItem.componentName = componentName.flattenToString();
					applicationList.put(appItem.componentName, appItem);
				}
			}

			return applicationList;
		}

		@Override
		protected void onPostExecute(HashMap<String, AppItem> result) {
			appLoader = null;

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			applicationList = result;
			updateFingerDrawable();
			super.onPostExecute(result);
		}
	}

	private FingerEx[] fingers = new FingerEx[10];

	private int m_nPreTouchPosX = 0;

	/**
	 * Order matters. The finger array is filled in initView before the observer or the loader can
	 * call updateFingerDrawable, which indexes it. The first drawing of the fingers happens when
	 * the loader finishes or is cancelled.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_quicklauncher_enrol);

		Intent intent = getIntent();

		if (intent != null) {
			pendingIntent = intent.getParcelableExtra("pending_intent");
		}

		initView();

		fingerprintHandler = new FingerprintHandler(this);
		registerContentObserver();

		appLoader = new AppLoader(this);
		appLoader.execute();

	}

	private void initView() {
		Content = (ViewFlipper) findViewById(R.id.Content);
		Content.setOnTouchListener(ViewFlipperTouchListener);

		CurrentHand = (ImageView) findViewById(R.id.imageView_current_hand);
		initFingersData();

		setAddAppDialogItem();
		setRemoveAppDialogItem();

	}

	/**
	 * Swipe detection compares x at ACTION_UP with x at ACTION_DOWN. For example, down at 300 and
	 * up at 120 moves to the next page, the right hand. Equal values do nothing. Returning true
	 * consumes every event.
	 */
	View.OnTouchListener ViewFlipperTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				m_nPreTouchPosX = (int) event.getX();
			}

			if (event.getAction() == MotionEvent.ACTION_UP) {
				int nTouchPosX = (int) event.getX();

				if (nTouchPosX < m_nPreTouchPosX) {
					Log.e(TAG, "MoveNextView");
					MoveNextView();
				} else if (nTouchPosX > m_nPreTouchPosX) {
					Log.e(TAG, "MovewPreviousView");
					MovewPreviousView();
				}
				m_nPreTouchPosX = nTouchPosX;
			}
			return true;
		}
	};

	/**
	 * Only advances from the left page, so the flipper never wraps around.
	 */
	private void MoveNextView() {
		if (Content.getDisplayedChild() == LEFT_HAND_VIEW) {
			Content.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.appear_from_right));
			Content.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.disappear_to_left));
			Content.showNext();
			setCurrentHandlocat();
		}
	}

	/**
	 * Only goes back from the right page.
	 */
	private void MovewPreviousView() {
		if (Content.getDisplayedChild() == RIGHT_HAND_VIEW) {
			Content.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.appear_from_left));
			Content.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.disappear_to_right));
			Content.showPrevious();
			setCurrentHandlocat();
		}
	}

	/**
	 * Copies the left layout's children into slots 0..n-1 and the right layout's into n onward,
	 * casting each child to FingerEx. With five per hand this gives 0–4 and 5–9. The final
	 * showNext means the screen opens on the right-hand page.
	 */
	private void initFingersData() {
		ViewGroup FingerLayout = (ViewGroup) Content
				.findViewById(R.id.left_finger_layout);
		int leftChildCount = FingerLayout.getChildCount();
		int idx, index = 0;

		for (idx = 0; idx < leftChildCount; idx++) {
			fingers[idx] = (FingerEx) FingerLayout.getChildAt(idx);
		}
		FingerLayout = (ViewGroup) Content
				.findViewById(R.id.right_finger_layout);
		final int rightChildCount = FingerLayout.getChildCount()
				+ leftChildCount;
		for (idx = leftChildCount; idx < rightChildCount; idx++) {
			// index restarts at 0 inside the right layout while idx keeps counting from
			// leftChildCount.
			fingers[idx] = (FingerEx) FingerLayout.getChildAt(index++);
		}
		Content.showNext();

		setCurrentHandlocat();
	}

	/**
	 * Keeps the hand indicator image in step with the page the flipper shows.
	 */
	private void setCurrentHandlocat() {
		switch (Content.getDisplayedChild()) {
		case LEFT_HAND_VIEW:
			CurrentHand.setImageResource(R.drawable.btp_finger_page_left);
			break;
		case RIGHT_HAND_VIEW:
			CurrentHand.setImageResource(R.drawable.btp_finger_page_right);
			break;
		}
	}

	/**
	 * The pending intent is sent only when at least one finger button is in a state other than
	 * unenrolled, as set by the last updateFingerDrawable. The observer is then unregistered and
	 * the cursor closed.
	 */
	@Override
	protected void onDestroy() {
		if (pendingIntent != null) {
			boolean isEnrolled = false;
			for (FingerEx finger : fingers) {
				FingerEx.StatementType state = finger.getCurrentButtonState();

				if (state != FingerEx.StatementType.UNENROLLED_BUTTON) {
					isEnrolled = true;
					break;
				}
			}

			if (isEnrolled) {
				try {
					pendingIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// A cancelled pending intent is only logged; destruction goes on.
					e.printStackTrace();
				}
			}
		}

		if (managedCursor != null) {
			managedCursor.unregisterContentObserver(contentObserver);
			managedCursor.close();
			managedCursor = null;
		}

		super.onDestroy();
	}

	/**
	 * Cancelling runs the enrol dialog's cancel listener, which cancels the requester, and its
	 * dismiss listener, which also clears the field.
	 */
	@Override
	protected void onPause() {
		if (EnrollTryDialog != null) {
			EnrollTryDialog.cancel();
			EnrollTryDialog = null;
		}
		super.onPause();
	}

	/**
	 * Queries the provider row whose id is the finger index; finger 7, for example, queries
	 * TEMPLATE_URI/7. Any row gives ENROLLED; a null cursor or zero rows gives UNENROLLED.
	 */
	private int checkRegFingerprint(int index) {
		final Uri uri = FingerprintHandler.TEMPLATE_URI;
		int retVal = UNENROLLED;

		Cursor fingerprintCursor = getContentResolver().query(ContentUris.withAppendedId(uri, index), 
			new String[] { "_type" }, null, null, null);

		if (fingerprintCursor != null) {
			if (fingerprintCursor.getCount() > 0) {
				retVal = ENROLLED;
			}

			fingerprintCursor.close();
		}
		Log.e(TAG, "checkRegFingerprint : " + retVal);

		return retVal;
	}

	/**
	 * Both hand layouts use the same five button ids, so the displayed page decides the hand. For
	 * example, ThirdFinger on the right page gives 2 + 5 = 7. The result is also stored in
	 * fingerIndex for the later callbacks.
	 */
	private int changeFingerIndexFromID(int id) {
		int index = INVALID_POSITION;
		
		switch (id) {
		case R.id.FirstFinger:
			index = 0;
			break;
		case R.id.SecondFinger:
			index = 1;
			break;
		case R.id.ThirdFinger:
			index = 2;
			break;
		case R.id.FouthFinger:
			index = 3;
			break;
		case R.id.FifthFinger:
			index = 4;
			break;
		}

		if (Content.getDisplayedChild() == RIGHT_HAND_VIEW) {
			index += 5;
		}
		fingerIndex = index;
		return index;
	}

	/**
	 * Runs the menu choice for the finger in fingerIndex. The provider writes here do not redraw
	 * anything themselves; the content observer picks them up.
	 */
	private void doDialogItem(final int item) {
		switch (item) {
		case DIALOG_ITEM_APP:
			showLinkAppDialog(fingerIndex, new TemplateAssignListener() {
				@Override
				public void onAssign(AppItem item) {

					final ContentValues contentValues = new ContentValues();

					// _type 2: linked application
					contentValues.put("_type", 2);
					contentValues.put("_component_name", item.componentName);
					contentValues.put("_app_title", item.title);

					// The row exists, because the menu only opens for a finger that
					// checkRegFingerprint found. A count of zero means nothing was written.
					int upateCount = getContentResolver().update(ContentUris.withAppendedId(FingerprintHandler.TEMPLATE_URI, fingerIndex), 
							contentValues, null, null);

					if (upateCount <= 0) {
						Toast toast = Toast.makeText(FingerScanQLEnrolActivity.this, 
								"Can not update template information.", Toast.LENGTH_SHORT);
						toast.show();
					}

				}
			}, null);

			break;
		case DIALOG_ITEM_CONTACTS:
			// The contact result comes back in onActivityResult, which writes to the row of
			// fingerIndex.
			doLaunchContactPicker();
			break;
		case DIALOG_ITEM_REMOVE:
			if (fingerIndex == INVALID_POSITION) {
				break;
			}
			
			// A fingerprint-only finger gets the remove-fingerprint message; a finger linked to an
			// app or contact gets the remove-shortcut message.
			final FingerEx.StatementType state = fingers[fingerIndex].getCurrentButtonState();
			final String message;
			
			if (state == FingerEx.StatementType.ENROLLED_BUTTON) {
				message = getResources().getString(R.string.remove_fingerprint_message);
			} else {
				message = getResources().getString(R.string.remove_shortcut_message);
			}

			if (message != null) {
				showTemplateDeleteDialog(message, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Log.e(TAG, "DIALOG_ITEM_REMOVE fingerIndex : " + fingerIndex);

							// The template is deleted through the handler first. The provider row
							// is deleted only if that succeeds, so a failed template delete leaves
							// the row in place.
							if (fingerprintHandler.requestDeleteTemplate(fingerIndex) == false) {
								Toast alertToast = Toast.makeText(FingerScanQLEnrolActivity.this, 
									"Unable delete the fingerprint template.", Toast.LENGTH_SHORT);
								alertToast.show();
							} else {
								int deleteCount = getContentResolver().delete(ContentUris.withAppendedId(
									FingerprintHandler.TEMPLATE_URI, fingerIndex), null, null);

								if (deleteCount <= 0) {
									Toast toast = Toast.makeText(FingerScanQLEnrolActivity.this, 
											"Can not delete template information.", Toast.LENGTH_SHORT);
									toast.show();
								}
							}
						}
					});
			}
			break;
		}
	}

	private void doLaunchContactPicker() {
		Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
				ContactsContract.Contacts.CONTENT_URI);

		startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result other than OK, such as the user backing out of the picker, writes nothing.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case CONTACT_PICKER_RESULT:
				final Uri result = data.getData();
				// The last segment of the picked contact URI is its id, e.g. "42" from
				// …/contacts/42. It is stored as text in _component_name and parsed back to a long
				// in loadContactPhoto.
				final String contactID = result.getLastPathSegment();
				
				Log.e(TAG, "CONTACT_PICKER_RESULT contactID : " + contactID + ", fingerIndex : " + fingerIndex);
				final ContentValues contentValues = new ContentValues();

				// _type 3: linked contact
				contentValues.put("_type", 3);
				contentValues.put("_component_name", contactID);
				contentValues.put("_app_title", "");

				int upateCount = getContentResolver().update(ContentUris.withAppendedId(
						FingerprintHandler.TEMPLATE_URI, fingerIndex),
						contentValues, null, null);

				if (upateCount <= 0) {
					Toast toast = Toast.makeText(this, "Can not update template information.", Toast.LENGTH_SHORT);
					toast.show();
				}
				break;
			}
		} else {
			Log.e(TAG, "Warning: activity result not ok");
		}
	}

	/**
	 * Builds a Contacts URI from the id and opens it with ACTION_VIEW.
	 */
	private void showContactProfile(String contactID) {
		Log.e(TAG, "showContactProfile contactID : " + contactID);

		final Intent intent = new Intent(Intent.ACTION_VIEW);
		final Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactID));
		intent.setData(uri);
		startActivity(intent);
	}

	/**
	 * Parses the stored id as a long, so it expects the numeric text written by onActivityResult.
	 * It returns null when the id is null or the contact has no photo, and the caller then shows
	 * the default contact icon.
	 */
	private Bitmap loadContactPhoto(String contactID) {
		Bitmap bitmap = null;

		Log.e(TAG, "loadContactPhoto contactID : " + contactID);
		if (contactID != null) {
			Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
					Long.parseLong(contactID));

			if (uri != null) {
				InputStream data = ContactsContract.Contacts.openContactPhotoInputStream(
						getContentResolver(), uri);
				
				if (data != null) {
					bitmap = BitmapFactory.decodeStream(data);
					try {
						data.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return bitmap;
	}

	/**
	 * Only the five finger ids are handled. A finger with no provider row gets no menu. For other
	 * fingers, the title follows the button state: ENROLLED_BUTTON gets the add title, and any
	 * linked state gets the change title. Both arrays list the same three items in the same order.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.FirstFinger:
		case R.id.SecondFinger:
		case R.id.ThirdFinger:
		case R.id.FouthFinger:
		case R.id.FifthFinger:
			// Runs changeFingerIndexFromID first, so fingerIndex is set before the row is checked.
			int enrolStatus = checkRegFingerprint(changeFingerIndexFromID(v.getId()));

			if (enrolStatus != UNENROLLED) {
				final DialogItem[] itemList;
				final String title;

				// The state comes from the button as last drawn by updateFingerDrawable, not from
				// a new provider query.
				final FingerEx.StatementType state = fingers[fingerIndex].getCurrentButtonState();

				switch(state) {
				case ENROLLED_BUTTON:
					itemList = AppAddItemList;
					title = getResources().getString(R.string.app_add_dialog_title);
					break;
				default:
					itemList = AppRemoveItemList;
					title = getResources().getString(R.string.app_change_dialog_title);
					break;
				}
				showAssignAppDialog(fingerIndex, title, itemList, new DialoglClickListener() {
					@Override
					public void onClick(int index) {
						Log.e(TAG, "dialog item click : " + index);
						doDialogItem(index);
					}
				});
			}
			break;
		}
	}

	/**
	 * OK runs the given listener, then dismisses the dialog; Cancel only dismisses it.
	 */
	private void showTemplateDeleteDialog(String message, final DialogInterface.OnClickListener clickListener) {
		AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (clickListener != null) {
							clickListener.onClick(dialog, which);
						}
						dialog.dismiss();
					}

				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}

				}).create();

		dialog.show();
	}

	/**
	 * Same OK and Cancel handling as showTemplateDeleteDialog, with the fixed enrol message.
	 */
	private void showEnrollQueryDialog(final DialogInterface.OnClickListener clickListener) {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(R.string.enroll_message)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (clickListener != null) {
							clickListener.onClick(dialog, which);
						}
						dialog.dismiss();
					}

				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}

				}).create();

		dialog.show();
	}

	/**
	 * Lists a snapshot of applicationList's values in the map's iteration order. The parameter
	 * fingerIndex hides the field. When the dialog is created, it preselects the finger's current
	 * link from its provider row.
	 */
	private void showLinkAppDialog(final int fingerIndex,
			final TemplateAssignListener assignListener,
			final DialogInterface.OnDismissListener dismissListener) {
		final ArrayList<AppItem> itemList = new ArrayList<AppItem>();

		itemList.addAll(applicationList.values());

		final AppItemAdapter adapter = new AppItemAdapter(this, -1, itemList);

		Dialog dialog = new Dialog(this, R.style.AppLinkTheme) {

			@Override
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.app_link_dialog);

				AppLinkListView = (ApplinkList) findViewById(R.id.AppLinkListView);
				AppLinkListView.setAdapter(adapter);

				AppLinkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (assignListener != null) {
							AppItem item = (AppItem) parent
									.getItemAtPosition(position);
							assignListener.onAssign(item);
						}
						dismiss();
					}
				});

				// Type 0 is the default when there is no row or no cursor, and no case matches it,
				// so nothing is preselected.
				int targetAppType = 0;
				String targetComponentName = null;

				if (fingerIndex >= 0) {
					Cursor cursor = getContentResolver().query(
							ContentUris.withAppendedId(
									FingerprintHandler.TEMPLATE_URI,
									fingerIndex), new String[] { "_type",
									"_component_name" }, null, null, null);

					if (cursor != null) {
						if (cursor.moveToFirst()) {
							targetAppType = cursor
									.getInt(cursor.getColumnIndex("_type"));
							targetComponentName = cursor.getString(cursor
									.getColumnIndex("_component_name"));
						}
						cursor.close();
					}
				}

				// _type 1: fingerprint only, 2: linked application
				switch (targetAppType) {
				case 1:
					// A fingerprint-only finger checks position 0, the first app in the list.
					AppLinkListView.setItemChecked(0, true);
					break;
				case 2:
					int itemCount = adapter.getCount();
					int idx;

					// Linear search for the stored component name. If that app is not in the list,
					// nothing is checked.
					for (idx = 0; idx < itemCount; idx++) {
						AppItem appItem = adapter.getItem(idx);
						if (appItem.componentName.equals(targetComponentName)) {
							AppLinkListView.setItemChecked(idx, true);
							break;
						}
					}
					break;
				}
			}
		};

		if (dismissListener != null) {
			dialog.setOnDismissListener(dismissListener);
		}
		dialog.show();

	}

	/**
	 * The resource id -1 is never used to inflate anything, because getView inflates app_link_item
	 * itself. Icons are scaled to 48dp square, e.g. 96 px at a density of 2.0.
	 */
	class AppItemAdapter extends ArrayAdapter<AppItem> {
		final int iconWidth;
		final int iconHight;

		public AppItemAdapter(Context context, int resource,
				List<AppItem> objects) {
			super(context, resource, objects);

			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			iconWidth = Math.round(TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 48, displayMetrics));

			iconHight = Math.round(TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 48, displayMetrics));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.app_link_item, parent, false);
			}

			AppItem item = getItem(position);

			CheckedTextView itemView = (CheckedTextView) convertView;

			itemView.setText(item.title);

			// setCompoundDrawables draws with the drawable's current bounds, so they are set here
			// first.
			item.icon.setBounds(0, 0, iconWidth, iconHight);
			itemView.setCompoundDrawables(item.icon, null, null, null);

			return convertView;
		}
	}

	/**
	 * Lists the DialogItem array in its given order and reports the tapped position, then
	 * dismisses. The button cancels without reporting anything.
	 */
	private void showAssignAppDialog(final int fingerIndex, 
			final String title, final DialogItem[] itemList,
			final DialoglClickListener assignListener) {

		final ArrayAdapter<DialogItem> adapter = new ArrayAdapter<DialogItem>(
				this, -1, itemList) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(getContext()).inflate(
							R.layout.dialog_item, parent, false);
				}

				DialogItem item = getItem(position);

				ImageView icon = (ImageView) convertView
						.findViewById(R.id.dialog_item_icon);
				TextView nameView = (TextView) convertView
						.findViewById(R.id.dialog_item_title);

				nameView.setText(item.title);
				icon.setImageDrawable(item.icon);

				return convertView;
			}
		};


		Dialog dialog = new Dialog(this, R.style.AppLinkTheme) {

			@Override
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.app_assign_shortcut_dialog);
				TextView text = (TextView)findViewById(R.id.AppAssigTitle);
				text.setText(title);
				AppAssignListView = (ListView) findViewById(R.id.AppAssignListView);
				AppAssignListView.setAdapter(adapter);
				AppAssignListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						assignListener.onClick(position);
						dismiss();
					}
				});
				
				Button button = (Button)findViewById(R.id.AppAssignButton);
				button.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						cancel();
					}
				});
			}
		};

		dialog.show();
	}
	

	/**
	 * The view fields are filled in when the dialog is created, and the step marks are reset with
	 * count 0, which checks no step. Cancelling cancels any pending requester. Dismissing clears
	 * EnrollTryDialog, so onPause can tell whether a dialog is up.
	 */
	private void showEnrollDialog() {
		EnrollTryDialog = new Dialog(this, R.style.EnrollTheme) {

			@Override
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.enrol_try_dialog);
				Fingerprint = (ImageView) findViewById(R.id.Fingerprint);
				FingerGuide = (ImageView) findViewById(R.id.FingerprintAni);
				Alert = (TextView) findViewById(R.id.Alert);
				EnrollStepOne = (ImageView) findViewById(R.id.imageView_enroll_step_1);
				EnrollStepTwo = (ImageView) findViewById(R.id.imageView_enroll_step_2);
				EnrollStepThree = (ImageView) findViewById(R.id.imageView_enroll_step_3);
				enrolCount = 0;
				updateEnrolStep(enrolCount);
			}

		};
		
		EnrollTryDialog.setCanceledOnTouchOutside(false);
		EnrollTryDialog.setCancelable(true);
		EnrollTryDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if(requester != null && requester.cancel()) {
					requester = null;
				}

				dialog.dismiss();
			}

		});

		EnrollTryDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				EnrollTryDialog = null;
			}
		});

		EnrollTryDialog.show();
	}

	/**
	 * The item order must match DIALOG_ITEM_APP, DIALOG_ITEM_CONTACTS and DIALOG_ITEM_REMOVE.
	 */
	private void setAddAppDialogItem() {
		Resources res = getResources();

		AppAddItemList = new DialogItem[] {
				new DialogItem(res.getDrawable(R.drawable.btp_popup_icon_app),
						res.getString(R.string.applications)),
				new DialogItem(
						res.getDrawable(R.drawable.btp_popup_icon_contact),
						res.getString(R.string.contacts)),
				new DialogItem(
						res.getDrawable(R.drawable.btp_popup_icon_remove),
						res.getString(R.string.remove_fingerprint)) };
	}

	/**
	 * Builds the same three items in the same order as AppAddItemList.
	 */
	private void setRemoveAppDialogItem() {
		Resources res = getResources();

		AppRemoveItemList = new DialogItem[] {
				new DialogItem(res.getDrawable(R.drawable.btp_popup_icon_app),
						res.getString(R.string.applications)),
				new DialogItem(
						res.getDrawable(R.drawable.btp_popup_icon_contact),
						res.getString(R.string.contacts)),
				new DialogItem(
						res.getDrawable(R.drawable.btp_popup_icon_remove),
						res.getString(R.string.remove_fingerprint)) };
	}

	/**
	 * Uses the enrol dialog's views, so it may run only after showEnrollDialog has created them.
	 * It hides the alert, restarts the guide animation and marks the step.
	 */
	private void updateEnrolStep(int step) {
		int animatinResId = INVALID_POSITION;

		Alert.setVisibility(View.INVISIBLE);
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.enrol_hand_ani);
		Log.e(TAG, "updateEnrolStep() animation : " + animation + ", animatinResId : " + animatinResId);
		FingerGuide.startAnimation(animation);
		drawEnrolStepImageView(step);
	}

	/**
	 * Steps 1 to 3 each set one check mark. Any other value, including 0, changes nothing, and
	 * marks already set are never cleared here.
	 */
	private void drawEnrolStepImageView(int step) {
		switch (step) {
			case 1:
				EnrollStepOne.setImageResource(R.drawable.btp_check_f);
				break;
			case 2:
				EnrollStepTwo.setImageResource(R.drawable.btp_check_f);
				break;
			case 3:
				EnrollStepThree.setImageResource(R.drawable.btp_check_f);
				break;
		}
	}

	
	/**
	 * A whole-table cursor held for the activity's lifetime. The observer is attached to it, and
	 * updateFingerDrawable walks its rows; onDestroy closes it.
	 */
	private Cursor managedCursor = null;
	private void registerContentObserver() {
		final Uri uri = FingerprintHandler.TEMPLATE_URI;

		// updateFingerDrawable reads these three columns by name.
		managedCursor = getContentResolver().query(uri,
				new String[] { "_type", "_finger_index", "_component_name" },
				null, null, null);

		if (managedCursor != null) {
			managedCursor.registerContentObserver(contentObserver);
		}
	}

	/**
	 * The Handler is created during field initialisation on the main thread, so onChange runs
	 * there too. If requery fails, the cursor is closed, queried again and re-observed before the
	 * redraw.
	 */
	private final ContentObserver contentObserver = new ContentObserver(new Handler()) {

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);

			if (managedCursor.requery() == false) {
				// Reset Cursor

				managedCursor.unregisterContentObserver(this);
				managedCursor.close();
				registerContentObserver();
			}
			updateFingerDrawable();
		}
	};

	/**
	 * Each row sets its finger's look and state from _type, and _finger_index is used directly as
	 * the array index, so it must be 0–9. Fingers left unmarked, including rows whose _type is not
	 * 1–3, are reset to unenrolled. For example, rows for finger 2 (type 1) and finger 7 (type 2)
	 * leave the other eight reset.
	 */
	private void updateFingerDrawable() {
		// Reads through a local copy of the field.
		final Cursor managedCursor = this.managedCursor;
		boolean[] updateList = new boolean[10];

		if (managedCursor != null && managedCursor.moveToFirst()) {
			int typeIndex = managedCursor.getColumnIndex("_type");
			int fingerPositionIndex = managedCursor.getColumnIndex("_finger_index");
			int componentNameIndex = managedCursor.getColumnIndex("_component_name");

			do {
				int appType = managedCursor.getInt(typeIndex);
				int fingerIndex = managedCursor.getInt(fingerPositionIndex);

				// _type 1: fingerprint only, 2: linked application, 3: linked contact
				switch (appType) {
				case 1:
					fingers[fingerIndex].setImageResource(R.drawable.enroll_reg_finger_btn);
					fingers[fingerIndex].setCurrentButtonState(FingerEx.StatementType.ENROLLED_BUTTON);
					updateList[fingerIndex] = true;
					
					break;
				case 2:
					String componentName = managedCursor.getString(componentNameIndex);
					if (componentName != null) {
						// Before AppLoader finishes the map is empty, so no icon is set. The
						// button still becomes APPLICATION_BUTTON, and the loader's completion
						// redraws it.
						AppItem appItem = applicationList.get(componentName);
						if (appItem != null) {
							fingers[fingerIndex].setLinkedAppDrawable(appItem.icon);
						}
					}
					fingers[fingerIndex].setCurrentButtonState(FingerEx.StatementType.APPLICATION_BUTTON);
					updateList[fingerIndex] = true;
					break;
				case 3:
					String contactID = managedCursor.getString(componentNameIndex);
					
					if (contactID != null) {
						// The contact photo is decoded again on every redraw; a contact without a
						// photo falls back to the default contact icon.
						Bitmap thumbnail = loadContactPhoto(contactID);

						if (thumbnail == null) {
							fingers[fingerIndex].setLinkedAppDrawable(
								getResources().getDrawable(R.drawable.btp_finger_icon_contact));
						} else {
							fingers[fingerIndex].setbitmapDrawable(thumbnail);
						}
					} else {
						fingers[fingerIndex].setLinkedAppDrawable(
								getResources().getDrawable(R.drawable.btp_finger_icon_contact));
					}
					fingers[fingerIndex].setCurrentButtonState(FingerEx.StatementType.CONTACT_BUTTON);
					updateList[fingerIndex] = true;
					break;
				}
			} while (managedCursor.moveToNext());
		}
		// Resets every finger that no row claimed, clearing any icon left over from an earlier
		// link.
		for (int idx = 0; idx < 10; idx++) {
			if (updateList[idx] == false) {
				fingers[idx].setImageResource(R.drawable.enroll_unreg_finger_btn);
				fingers[idx].setCurrentButtonState(FingerEx.StatementType.UNENROLLED_BUTTON);
				fingers[idx].setLinkedAppDrawable(null);
			}
		}
	}

}
