/*
 * Lets the user replace their profile head image with a picked image or a new camera photo, then
 * uploads it. onClick starts the chooser or the camera, and onActivityResult turns the result into
 * selectedFilePath, previews it in headView and calls uploadHeadImage. That method writes a
 * resampled copy, uploads it as binary, then posts the returned hash to "/user/self/edit". On
 * success it stores the hash in MainTabActivity.instance.selfInfo, finishes the host activity and
 * refreshes MineFragment and ProfileFragment when their instances exist. selectedFilePathTmp
 * carries the camera target path from onClick to onActivityResult.
 */
package com.torbeto.ui;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.torbeto.R;
import com.torbeto.util.APICaller;
import com.torbeto.util.CommonHelper;
import com.torbeto.util.ImageUtil;
import com.torbeto.util.SdUtil;
import com.koushikdutta.async.future.FutureCallback;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.io.File;
import java.io.FileInputStream;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectHeadImageFragment extends Fragment implements View.OnClickListener {

	private View rootView;
	private ImageView headView;
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	private static final int REQUEST_CODE_TAKE_VIDEO = 4;
	/**
	 * Same value as Activity.RESULT_OK, so resultCode can be compared directly.
	 */
	public static final int RESULT_OK = -1;
	private static final int FILE_SELECT_CODE = 0;

	private final int N_RequestCode_SELECT = 1;
	private final int N_RequestCode_CAMERA = 2;
	private final int N_RequestCode_CROP = 3;

	/**
	 * Path of the image to upload; uploadHeadImage does nothing while it is null.
	 */
	private String selectedFilePath = null;
	/**
	 * Path handed to the camera as EXTRA_OUTPUT, replaced in onActivityResult if the camera wrote
	 * elsewhere.
	 */
	private String selectedFilePathTmp = null;
	/**
	 * Null marks the first resume: only then is the stored hash read, the image loaded and the
	 * button listeners attached.
	 */
	private String currentImageId;

	public SelectHeadImageFragment() {
		int i = 1;
		Log.d("asd", Integer.toString(i));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_select_head_image,
				container, false);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Any Throwable, such as a missing view or no MainTabActivity.instance, is reported to
		// MiStatInterface instead of propagating out of onResume.
		try {
			headView = (ImageView) rootView
					.findViewById(R.id.image_select_head_image);
			Button btnFromCamera = (Button) rootView
					.findViewById(R.id.button_select_head_image_from_cameras);

			Button btnFromPhoto = (Button) rootView
					.findViewById(R.id.button_select_head_image_from_photos);
			if (currentImageId == null) {
				try {
					currentImageId = MainTabActivity.instance.selfInfo.getString("image_hash");
					// The image is fetched by hash under "/binary/", with R.drawable.head_default
					// passed as the default.
					APICaller.getImageToViewWithDefault("/binary/"+currentImageId, headView, R.drawable.head_default);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Listeners are set even when the hash lookup threw, because they sit after the
				// inner try; currentImageId then stays null and the next resume tries again.
				btnFromCamera.setOnClickListener(this);
				btnFromPhoto.setOnClickListener(this);
			}
		} catch (Throwable e) {
			MiStatInterface.recordException(e);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button_select_head_image_from_photos) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			try {
				startActivityForResult(Intent.createChooser(intent, "选择文件"),
						FILE_SELECT_CODE);
			} catch (ActivityNotFoundException ex) {
				// Reached when no installed activity can handle the chooser intent; a short toast
				// is shown and nothing else happens.
				Toast.makeText(SelectHeadImageFragment.this.getActivity(), "亲，木有文件管理器啊-_-!!",
						Toast.LENGTH_SHORT).show();
			}
		} else if (v.getId() == R.id.button_select_head_image_from_cameras) {
			// The path is stored in a field because onActivityResult needs it to find the photo
			// after the camera returns.
			selectedFilePathTmp = SdUtil.getImgPath();

			Intent intent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(selectedFilePathTmp)));
			intent.putExtra("camerasensortype", 2);
			startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
		}
	}

	private void uploadHeadImage() {
		if (selectedFilePath != null) {
			// The upload source is the original path plus ".resample.jpg", e.g. /sdcard/a.jpg
			// becomes /sdcard/a.jpg.resample.jpg.
			File fileToUpload = new File(selectedFilePath + ".resample.jpg");
			try {
				ImageUtil.resampleImageAndSaveToNewLocation(selectedFilePath,
						fileToUpload.getPath(), 300);
				// The file is opened only to read its size for the log; any failure in resampling
				// or opening shows a failure toast and skips the upload.
				FileInputStream f = new FileInputStream(fileToUpload);
				int size = f.available();
				f.close();
				Log.i("APICaller", "uploading head image, size = " + size);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getActivity(), "上传头像失败，请稍后再试", Toast.LENGTH_LONG).show();
				return;
			}
			// The upload starts only after the resampled copy was written.
			final ProgressDialog pd = CommonHelper.showWaitingWindow(
					SelectHeadImageFragment.this.getActivity(), "正在上传头像");
			// The same dialog is also handed to the upload call as its last argument.
			APICaller.uploadFileToServerAsBinary(getActivity(), new File(
					selectedFilePath + ".resample.jpg"),
					new FutureCallback<JSONObject>() {
						@Override
						public void onCompleted(Exception e, JSONObject res) {
							// The waiting dialog is dismissed before the outcome is checked, so it
							// closes on success and on failure alike.
							pd.dismiss();
							try {
								// Success needs both no exception and errtype "ok"; the new hash
								// is read from ret.image_hash.
								if (e == null
										&& res.getString("errtype").equals(
												"ok")) {
									final String hash = res.getJSONObject("ret")
											.getString("image_hash");
									// Second request: sets the user's head_image to the hash just
									// returned by the upload.
									APICaller
											.postWithSign(
													getActivity(),
													"/user/self/edit",
													"{ \"head_image\": \"" + hash
															+ "\"}",
													new FutureCallback<JSONObject>() {
														@Override
														public void onCompleted(
																Exception e,
																JSONObject result) {
															try {
																if (e == null
																		&& result
																				.getString(
																						"errtype")
																				.equals("ok")) {
																	Toast.makeText(
																			getActivity(),
																			"上传头像成功",
																			Toast.LENGTH_LONG)
																			.show();
																	// Updating the cached selfInfo lets other screens
																	// see the new hash without refetching it.
																	MainTabActivity.instance.selfInfo
																			.put("image_hash",
																					hash);
																	getActivity()
																			.finish();
																	if (MineFragment.instance != null)
																		MineFragment.instance
																				.refreshSelfInfo(false);
																	if (ProfileFragment.instance != null)
																		ProfileFragment.instance
																				.refreshProfile();
																} else {
																	Toast.makeText(
																			getActivity(),
																			"上传头像失败，请稍后再试",
																			Toast.LENGTH_LONG)
																			.show();
																}
															} catch (Throwable e2) {
															}
														}
													});
								} else {
									Toast.makeText(getActivity(),
											"上传头像失败，请稍后再试",
											Toast.LENGTH_LONG).show();
								}
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}

					}, pd);
		}
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode,
			Intent data) {
		// A Throwable from a null intent, a null uri or an unresolvable path is logged and
		// reported, and no upload starts.
		if (requestCode == FILE_SELECT_CODE) {
			if (resultCode == RESULT_OK) {
				Uri uri = data.getData();
				String path;
				File file;
				try {
					path = SdUtil.getPath(getActivity(), uri);
					file = new File(path);
					selectedFilePath = file.getPath();
					headView.setImageDrawable(Drawable
							.createFromPath(selectedFilePath));
					uploadHeadImage();
				} catch (Throwable e) {
					e.printStackTrace();
					MiStatInterface.recordException(e);
				}
			}
		} else if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE
				|| requestCode == REQUEST_CODE_TAKE_VIDEO) {
			if (resultCode == RESULT_OK) {
				// If the camera app ignored EXTRA_OUTPUT and left this file absent, the path is
				// taken from the returned intent's uri instead; a failed lookup, or no intent,
				// leaves the requested path in place.
				File file = new File(selectedFilePathTmp);
				boolean has = file.exists();
				if (has == false && data != null) {
					// the camera app did not write to the requested path; use the returned uri
					try {
						selectedFilePathTmp = SdUtil.getPath(getActivity(),
								data.getData());
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
					;
				}
				long len = new File(selectedFilePathTmp).length();

				// The resolved camera path is copied over so uploadHeadImage uses it.
				selectedFilePath = selectedFilePathTmp;
				headView.setImageDrawable(Drawable
						.createFromPath(selectedFilePath));
				uploadHeadImage();
			}
		}

		// Called for every request code, after this fragment's own handling.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
