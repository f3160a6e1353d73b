/*
 * Runs the screen where a user writes and submits their work for one task. The editor is a
 * vertical column of text boxes and uploaded images, and a separate list holds local file
 * attachments. The camera, image, file, audio and video buttons all return through
 * onActivityResult or the recording dialog. From there a JPEG or WebP image is uploaded and placed
 * in the editor by its server hash, and any other file goes into the attachment list. saveUserEdit
 * writes the editor to StringCache as HTML and JSON, keyed by task id, and restoreUserInput
 * rebuilds the editor from that JSON. DoUpload sends the JSON and the attachment files to the
 * task's commit endpoint, then sets needRefresh and asks MineFragment to reload its tasks.
 */
package com.torbeto.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.torbeto.R;
import com.torbeto.business.AttachmentListAdapter;
import com.torbeto.util.APICaller;
import com.torbeto.util.CommonHelper;
import com.torbeto.util.ImageUtil;
import com.torbeto.util.OpenFiles;
import com.torbeto.util.SdUtil;
import com.torbeto.util.StringCache;
import com.koushikdutta.async.future.FutureCallback;
import com.owlike.genson.GenericType;
import com.owlike.genson.Genson;
import com.owlike.genson.stream.ObjectWriter;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects "task_id" and "task_title" in its arguments. The task id names both the draft cache keys
 * and the commit URL.
 */
public class WorksPublicFragment extends Fragment implements View.OnClickListener {
	/**
	 * Request code for the still camera. It and REQUEST_CODE_TAKE_VIDEO both read their output
	 * file from mCaptureFile.
	 */
	private final static int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	private final static int REQUEST_CODE_TAKE_VIDEO = 4;

	private String task_id, task_title;
    private ProgressDialog pd;
	private View rootView;
	/**
	 * Static flag set to 1 after a commit that succeeded or was refused with a server message.
	 * Nothing in this class resets it.
	 */
	public static int needRefresh = 0;

	private AttachmentListAdapter adapter;

	/**
	 * Used by both the image picker and the any-file picker, so onActivityResult tells images
	 * apart by file extension, not by request code.
	 */
	private static final int FILE_SELECT_CODE = 0;

	/**
	 * Output file for the camera, video capture or audio recording in progress. It is kept in
	 * instance state under "mCurrentPhotoFile" so a recreated fragment can still find the result.
	 */
	private File mCaptureFile;

	/**
	 * Newest attachment first. The adapter gets this same list object through getData, so any
	 * changes show up after notifyDataSetChanged.
	 */
	private List<AddedAttachmentInfo> attachments = new ArrayList<>();

	/**
	 * While true, onConfigurationChanged skips recreating the activity. It is set as soon as the
	 * record button is tapped, so a rotation during the confirm dialog is ignored too.
	 */
	private boolean isRecording = false;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Instance state keeps only the task info, the attachment list and the capture path. The
		// editor content is saved separately by saveUserEdit below.
		outState.putString("task_id", task_id);
		outState.putString("task_title", task_title);

		if (attachments != null) {
			// The list is stored as a serialized string and turned back into a typed list in
			// onCreateView.
			outState.putString("attachments", APICaller.serialize(attachments));
		}

		if (mCaptureFile != null) {
			outState.putString("mCurrentPhotoFile", mCaptureFile.getAbsolutePath());
		}

		// Saves the draft to StringCache as well, because the editor's child views are not part of
		// the bundle.
		saveUserEdit();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.activity_works_public, container, false);
		// Pan mode keeps the focused text box visible above the keyboard without resizing the
		// layout.
		getActivity().getWindow().setSoftInputMode(
	            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		getActivity().setTitle("提交任务");

		// Get Task Info
		task_id = getArguments().getString("task_id");
		// Throws if the fragment was created without arguments.
		task_title = getArguments().getString("task_title");
		((TextView) rootView.findViewById(R.id.works_public_task_title)).setText(task_title);

		// Prepares the storage directories before any capture or record path is built from SdUtil.
		SdUtil.createPath();

		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("mCurrentPhotoFile")) {
				// Recovers the capture target so that onActivityResult, which arrives after
				// recreation, still knows which file the camera wrote.
				mCaptureFile = new File(savedInstanceState.getString("mCurrentPhotoFile"));
			}
			if (savedInstanceState.containsKey("attachments")) {
				String attr = savedInstanceState.getString("attachments");
				if (attr != null) {
					try {
						// If deserializing fails, the error is recorded and the empty list from
						// the field initializer is kept.
						attachments = APICaller.deserialize(rootView.getContext(), attr, new GenericType<List<AddedAttachmentInfo>>() {
						});
					} catch (Throwable t) {
						MiStatInterface.recordException(t);
					}
				}
			}
		}

		// Initialize Attachments
		ListView attachmentListView = (ListView) rootView.findViewById(R.id.works_attachments);
		// Must run after the attachments field is reassigned above. The adapter keeps the list
		// reference it is given, and its callback opens a tapped attachment with showFile.
		adapter = new AttachmentListAdapter(getContext(), getData(), new FutureCallback<String>() {
			@Override
			public void onCompleted(Exception e, String path) {
				showFile(new File(path));
			}
		});
		attachmentListView.setAdapter(adapter);

		// Register Controller Button
		rootView.findViewById(R.id.works_btn_camera).setOnClickListener(this);
		rootView.findViewById(R.id.works_btn_photo).setOnClickListener(this);
		rootView.findViewById(R.id.works_btn_attach).setOnClickListener(this);
		rootView.findViewById(R.id.works_btn_record).setOnClickListener(this);
		rootView.findViewById(R.id.works_btn_video).setOnClickListener(this);

		// Click to put cursor on content area forcedly
		final ScrollView contentEditorContainer = (ScrollView) rootView.findViewById(R.id.editor_container_scroll);
		// Lets a tap anywhere in the scroll area give focus to the last text box and open the
		// keyboard. onDown returns false, so no gesture steals the touch from scrolling.
		final GestureDetector detector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// The scroll view's first child must be the LinearLayout that holds the editor
				// boxes.
				LinearLayout l = (LinearLayout) contentEditorContainer.getChildAt(0);
				// Scans from the end, so the lowest text box in the editor gets focus.
				for (int i = l.getChildCount() - 1; i >= 0; i--) {
					final View v = l.getChildAt(i);
					if (v instanceof EditText) {
						// The 150 ms delay lets the tap finish being handled before focus moves
						// and the keyboard is shown.
						v.postDelayed(new Runnable() {
							@Override
							public void run() {
								v.requestFocus();
								v.requestFocusFromTouch();
								InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
							}
						}, 150);
						break;
					}
				}
				return false;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {

			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				return false;
			}
		});
		contentEditorContainer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				detector.onTouchEvent(event);
				// Returns false so the ScrollView still scrolls; the detector only watches.
				return false;
			}
		});

		// This single empty box is what restoreUserInput treats as an untouched editor that it may
		// replace.
		addTextArea(0, false);
		restoreUserInput();

		return rootView;
	}

	private List<AddedAttachmentInfo> getData() {
		return attachments;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu items other than Home are matched by their title text. Every item is reported as
		// handled.
		if (item.getItemId() == android.R.id.home) {
			// This ID represents the Home or Up button.
			getActivity().finish();
		} else if (item.getTitle().equals("拍照"))
			doCamera();
		else if (item.getTitle().equals("发布")) {
			DoUpload();
		}
		return true;
	}

	/**
	 * Chooses a viewer intent from the file's suffix. Categories are checked in order (image, web
	 * text, package, audio, video, text, PDF, Word, Excel, PPT), and the first match wins. A
	 * missing path, a non-file or an unknown suffix shows a toast instead.
	 */
	private void showFile(File currentPath) {
		if (currentPath != null && currentPath.isFile()) {
			Intent intent;
			String s = currentPath.toString();

			if (checkEndsWithInStringArray(s,
					getResources().getStringArray(R.array.fileEndingImage))) {
				intent = OpenFiles.getImageFileIntent(currentPath);
				startActivity(intent);
			} else if (checkEndsWithInStringArray(s, getResources()
					.getStringArray(R.array.fileEndingWebText))) {
				intent = OpenFiles.getHtmlFileIntent(currentPath);
				startActivity(intent);
			} else if (checkEndsWithInStringArray(s, getResources()
					.getStringArray(R.array.fileEndingPackage))) {
				intent = OpenFiles.getApkFileIntent(currentPath);
				startActivity(intent);
			} else if (checkEndsWithInStringArray(s,
					getResources().getStringArray(R.array.fileEndingAudio))) {
				intent = OpenFiles.getAudioFileIntent(currentPath);
				startActivity(intent);
			} else if (checkEndsWithInStringArray(s,
					getResources().getStringArray(R.array.fileEndingVideo))) {
				intent = OpenFiles.getVideoFileIntent(currentPath);
				startActivity(intent);
			} else if (checkEndsWithInStringArray(s,
					getResources().getStringArray(R.array.fileEndingText))) {
				intent = OpenFiles.getTextFileIntent(currentPath);
				startActivity(intent);
			} else if (checkEndsWithInStringArray(s,
					getResources().getStringArray(R.array.fileEndingPdf))) {
				intent = OpenFiles.getPdfFileIntent(currentPath);
				startActivity(intent);
			} else if (checkEndsWithInStringArray(s,
					getResources().getStringArray(R.array.fileEndingWord))) {
				intent = OpenFiles.getWordFileIntent(currentPath);
				startActivity(intent);
			} else if (checkEndsWithInStringArray(s,
					getResources().getStringArray(R.array.fileEndingExcel))) {
				intent = OpenFiles.getExcelFileIntent(currentPath);
				startActivity(intent);
			} else if (checkEndsWithInStringArray(s,
					getResources().getStringArray(R.array.fileEndingPPT))) {
				intent = OpenFiles.getPPTFileIntent(currentPath);
				startActivity(intent);
			} else {
				Toast.makeText(
						getContext(),
						"无法打开，请安装相应的软件！",
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					getContext(),
					"无法打开，请安装相应的软件！",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A plain String.endsWith test, so case counts: "a.JPG" matches only if the array holds
	 * ".JPG". An empty array returns false.
	 */
	private boolean checkEndsWithInStringArray(String checkItsEnd,
			String[] fileEndings) {
		for (String aEnd : fileEndings) {
			if (checkItsEnd.endsWith(aEnd))
				return true;
		}
		return false;
	}

    @Override
    public void onPause() {
		MiStatInterface.recordPageEnd();
		super.onPause();
		// Saves the draft every time the screen leaves the foreground, not only when the system
		// saves state.
		saveUserEdit();
    }
    
    @Override
	public void onResume() {
    	super.onResume();
		MiStatInterface.recordPageStart(getActivity(), "提交作品");
    }

	/**
	 * Rebuilds the editor from the cached JSON, but only when the editor is empty or holds one
	 * blank box, so typed text is never overwritten. JSON index i is meant to match child index i.
	 * For example, [p "a", img X, p "b"] adds box "a" at 0, then image X at 1 with a new box at 2,
	 * and the "p" at index 2 fills that existing box with "b".
	 */
	private void restoreUserInput() {
		try {
			JSONArray arr = new JSONArray(StringCache.Get(getContext(), "task." + task_id + ".commit.json"));

			final LinearLayout container = (LinearLayout) rootView.findViewById(R.id.editor_container);
			if (container.getChildCount() == 0 || (container.getChildCount() == 1 && container.getChildAt(0) instanceof EditText && ((EditText) container.getChildAt(0)).getText().toString().trim().equals(""))) {
				container.removeAllViews();

				boolean lastTypeText = false;
				for (int i = 0; i < arr.length(); i++) {
					lastTypeText = false;

					// A JSON object without "_" throws here. It is caught below, and any views
					// added so far stay in place.
					if (arr.getJSONObject(i).getString("_").equals("p")) {
						// An image already put a paragraph after itself; that one takes the text.
						if (!(container.getChildAt(i) instanceof EditText))
							addTextArea(i, false);
						((EditText) container.getChildAt(i)).setText(arr.getJSONObject(i).getString("t"));
						lastTypeText = true;
					} else if (arr.getJSONObject(i).getString("_").equals("img")) {
						addImgArea(i, arr.getJSONObject(i).getString("id"));
					}
				}

				// If the last entry was an image, this appends a box with combine set. Because
				// addImgArea already put a box after the image, the two are merged into one.
				if (!lastTypeText) {
					addTextArea(container.getChildCount(), true);
				}

				// Focuses the last child after 300 ms, once the rebuilt views are attached.
				container.postDelayed(new Runnable() {
					@Override
					public void run() {
						container.getChildAt(container.getChildCount() - 1).requestFocus();
					}
				}, 300);
			}

			// Any parse or rebuild exception, including a missing cache entry, goes to the
			// statistics SDK, and the editor keeps whatever it has by then.
			return;
		} catch (Exception e) {
			MiStatInterface.recordException(e);
		}
	}

	/**
	 * Sends one image file to the server as binary data. When errtype is "ok", it inserts the
	 * returned image_hash into the editor at the cursor.
	 */
	private void uploadImage(String selectedFilePath) {
		final File fileToUpload = new File(selectedFilePath);
        final ProgressDialog pd = CommonHelper.showWaitingWindow(getContext(), "正在上传图片");
		APICaller.uploadFileToServerAsBinary(getContext(), fileToUpload, new FutureCallback<JSONObject>() {
			@Override
			public void onCompleted(Exception e, JSONObject result) {
				pd.dismiss();
				try {
					if (e == null && result.getString("errtype").equals("ok")) {
						String hash = result.getJSONObject("ret").getString("image_hash");
							// A position of -1 tells addImgArea to split the focused text box at
							// the cursor.
							addImgArea(-1, hash);
						} else {
							// A transport error gets a network message. Otherwise the server's own
							// "msg" text is shown.
							if (e != null || result == null) {
								Toast.makeText(getContext(), "上传失败，请检查网络连接", Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(getContext(), result.getString("msg"), Toast.LENGTH_LONG).show();
							}
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
			}
		}, pd);
	}

	@Override
	public void onStop() {
		super.onStop();

		// A third save point, alongside onPause and onSaveInstanceState.
		saveUserEdit();
	}

	/**
	 * Sends every attachment, using its display name as the upload file name, together with the
	 * draft JSON to "/task/<id>/commit/new/web". It shares the progress dialog created by DoUpload
	 * and dismisses it when the call completes.
	 */
	private void putFilesToQiniu(final ProgressDialog pd, String jsonData) {
		List<String> filenames = new ArrayList<String>();
		List<File> files = new ArrayList<File>();

		for (int i = 0; i < this.attachments.size(); i++) {
			filenames.add(attachments.get(i).name);
			files.add(new File(attachments.get(i).path));
		}

		APICaller.commitTaskWithProgress(getContext(), "/task/" + task_id + "/commit/new/web", jsonData, null, filenames, files, pd, new FutureCallback<JSONObject>() {
			@Override
			public void onCompleted(Exception e, JSONObject result) {
				pd.dismiss();

				if (e != null) {
					// Uses the static MainTabActivity instance for messages, which does not depend
					// on this fragment still being attached.
					Toast.makeText(MainTabActivity.instance, e.getMessage(), Toast.LENGTH_LONG).show();
				}
				try {
					if (!result.getString("errtype").equals("ok")) {
						// HTTP 406 gets a fixed message about the file type not being supported.
						// Other failures show the server's "msg" and still set needRefresh.
						if ((int)result.get("httpCode") == 406) {
							CommonHelper.showMessageBox(MainTabActivity.instance,"实在抱歉，目前我们还不支持上传这种类型的文件，你可以将它们打包成一个压缩包再上传试试~");
						} else {
							needRefresh = 1;
							CommonHelper.showMessageBox(getContext(), (String) result.get("msg"));
						}
					} else {
						needRefresh = 1;

						if (getContext() != null)
							Toast.makeText(getContext(), "提交任务成功", Toast.LENGTH_LONG).show();

						// On success, the attachments are cleared and the activity is finished.
						// Each step is guarded because the fragment may already be detached.
						try {
							if (attachments != null)
								attachments.clear();
							if (getActivity() != null)
								getActivity().finish();
						} catch (Throwable e1) {
						} finally {
							// The finally block asks MineFragment to reload its tasks, posted to
							// its view's queue, even if finishing the activity threw.
							if (MineFragment.instance != null && MineFragment.instance.getView() != null) {
								MineFragment.instance.getView().post(new Runnable() {
									@Override
									public void run() {
										try {
											MineFragment.instance.refreshTasks();
										} catch (Throwable t) {
											MiStatInterface.recordException(t);
										}
									}
								});
							}
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	/**
	 * Posts the submit work to the root view's queue so it runs on the UI thread after pending
	 * view work. It saves the draft first, and the returned JSON is what gets uploaded.
	 */
	public void DoUpload() {
		rootView.post(new Runnable() {
			@Override
			public void run() {
				String jsondata = saveUserEdit();
				LinearLayout container = (LinearLayout) rootView.findViewById(R.id.editor_container);
				// Proceeds when the editor is not just one blank box or is non-empty in any way,
				// or when there is at least one attachment. Otherwise it asks the user to write or
				// attach something first.
				if (container.getChildCount() != 0 && (container.getChildCount() != 1 || !(container.getChildAt(0) instanceof EditText) || !((EditText) container.getChildAt(0)).getText().toString().trim().equals("")) || attachments.size() != 0) {
					// The dialog goes in the pd field and is handed to putFilesToQiniu, whose
					// callback dismisses it.
					pd = new ProgressDialog(getContext());
					pd.setCancelable(false);
					pd.setIndeterminate(false);
					pd.setMessage("正在上传数据");
					pd.show();

					List<String> filenames = new ArrayList<String>();
					List<File> files = new ArrayList<File>();

					for (int i = 0; i < attachments.size()-1; i++) {
						File file = new File(attachments.get(i).path);
						files.add(file);
						filenames.add(file.getName());
					}

					putFilesToQiniu(pd, jsondata);
				} else
					Toast.makeText(getContext(), "请先写点什么，或者传个文件，才能发布呢。", Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void doCamera() {
		// The target is chosen and stored before launch because the camera writes to this file,
		// and the result intent may say nothing about it.
		mCaptureFile = new File(SdUtil.getImgPath());
		Intent v = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		v.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCaptureFile));
		startActivityForResult(v, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled result of any kind returns at once.
		if (resultCode == Activity.RESULT_CANCELED)
			return;
		if (requestCode == FILE_SELECT_CODE) {
			if (resultCode == Activity.RESULT_OK && data != null
					&& data.getData() != null) {
				Uri uri = data.getData();

				try {
					String path = SdUtil.getPath(getContext(), uri);

					File file = new File(path);
					// A case-insensitive .jpg, .jpeg or .webp extension is uploaded and shown
					// inline. Every other type becomes an attachment named after the file.
					if (file.getName().toLowerCase().endsWith(".jpg") || file.getName().toLowerCase().endsWith(".jpeg") || file.getName().toLowerCase().endsWith(".webp"))
						uploadImage(file.getPath());
					else
						addAttachment(file.getName(), path);
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			} else
				CommonHelper.showMessageBox(getContext(), "选择文件失败。" + APICaller.serialize(data == null ? null : data.getExtras()));
		} else if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE || requestCode == REQUEST_CODE_TAKE_VIDEO) {
			if (resultCode == Activity.RESULT_OK) {
				// If nothing exists at the requested output path, the path is taken from the
				// returned data Uri instead.
				boolean has = mCaptureFile.exists();
				if (!has) {
					try {
						mCaptureFile = new File(SdUtil.getPath(getContext(), data.getData()));
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
				}
				// A video becomes an attachment titled "视频". A photo is uploaded and placed inline
				// in the editor.
				if (requestCode == REQUEST_CODE_TAKE_VIDEO)
					addAttachment("视频", mCaptureFile.toString());
				else
					uploadImage(mCaptureFile.toString());
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Files of 500 MiB (524,288,000 bytes) or more are refused with a size message. Files of at
	 * least 3 MiB (3,145,728 bytes) are still added, but off Wi-Fi the user is first advised to
	 * switch. Any throwable is recorded, and nothing is added.
	 */
	private void addAttachment(String title, String path) {
		try {
			File file = new File(path);
			if (file.length() >= 500 * 1024 * 1024) {
				CommonHelper.showMessageBox(getContext(), "该文件较大 (" + CommonHelper.toHumanSize(file.length()) + ")，暂时无法上传。");
			} else {
				if (file.length() >= 3 * 1024 * 1024) {
					String nt = APICaller.getNetworkType(getContext());
					if (nt == null || !nt.equals("Wi-Fi"))
						CommonHelper.showMessageBox(getContext(), "该文件较大 (" + CommonHelper.toHumanSize(file.length()) + ")，建议在 Wi-Fi 环境下发布，以节约流量。");
				}

				AddedAttachmentInfo attachment = new AddedAttachmentInfo();
				attachment.name = title;
				attachment.size = file.length();
				// Thumbnail edge is 40 dp in pixels, for example 80 px at a display density of
				// 2.0.
				int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
						getResources().getDisplayMetrics());
				// Images get a scaled bitmap thumbnail. Every other file shows the launcher icon.
				if (path.toLowerCase().endsWith(".jpg") || path.toLowerCase().endsWith(".jpeg") || path.toLowerCase().endsWith(".webp")) {

					attachment.img_bitmap = ImageUtil.loadBitmapWithScale(getContext(), null, path, width, width);
				} else {
					attachment.img_resource_id = R.drawable.ic_launcher;
				}

				attachment.path = path;
				// Inserted at index 0, so the list shows newest first.
				attachments.add(0, attachment);
				adapter.notifyDataSetChanged();
			}
		} catch (Throwable t) {
			MiStatInterface.recordException(t);
		}
	}
	/**
	 * Spaces become &nbsp; and a newline closes and reopens a paragraph. "a\nb" wrapped in
	 * <p>...</p> becomes "<p>a</p><p>b</p>".
	 */
	private String HTMLEncode(String raw) {
		return android.text.TextUtils.htmlEncode(raw).replace(" ", "&nbsp;").replace("\n", "</p><p>");
	}

	/**
	 * The draft is stored twice under the task id: as HTML in "task.<id>.commit.html" and as a
	 * JSON array in "task.<id>.commit.json". The JSON is returned for upload, or null on failure.
	 * Lifecycle calls can run this before onCreateView has set rootView, so getView is used as a
	 * fallback; with no view yet there is nothing to save and null is returned.
	 */
	private String saveUserEdit() {
		if (rootView == null) {
            rootView = getView();
        }
		if (rootView == null)
			return null;
        LinearLayout container = (LinearLayout) rootView.findViewById(R.id.editor_container);
		if (container == null)
			return null;

		try {
			String userInput = "";
			// The HTML keeps every text box, empty ones included. The JSON below keeps only
			// non-blank, trimmed ones.
			for (int i = 0; i < container.getChildCount(); i++) {
				View child = container.getChildAt(i);
				if (child instanceof EditText) {
					userInput += "<p>" + HTMLEncode(((EditText) child).getText().toString()) + "</p>\n";
				} else if (child instanceof ImageView) {
					// The tag holds the image hash, or an http URL, as set in addImgArea.
					userInput += "<img src=\"" + (String) child.getTag() + "\">\n";
				}
			}
			Log.d("work_publish", "保存用户数据：" + userInput);
			StringCache.Set(getContext(), "task." + task_id + ".commit.html", userInput);

			StringWriter sw = new StringWriter();
			ObjectWriter ow = new Genson().createWriter(sw);

			try {
				ow.beginArray();
				for (int i = 0; i < container.getChildCount(); i++) {
					View child = container.getChildAt(i);
					try {
						if (child instanceof EditText) {
							String content = ((EditText) child).getText().toString().trim();
							if (content.length() > 0)
								ow.beginObject()
										.writeString("_", "p")
										.writeString("t", ((EditText) child).getText().toString().trim())
										.endObject();
						} else if (child instanceof ImageView) {
							// Image entries keep the same tag value, so restoreUserInput can pass
							// it straight back to addImgArea.
							ow.beginObject()
									.writeString("_", "img")
									.writeString("id", (String) child.getTag())
									.endObject();
						}
					} catch (Throwable t) {
						MiStatInterface.recordException(t);
					}
				}

				ow.endArray();

				// Closing the writer before reading sw makes sure the whole array has been
				// written. The finally block closes it again either way.
				ow.close();

				userInput = sw.toString();
				StringCache.Set(getContext(), "task." + task_id + ".commit.json", userInput);

				return userInput;
			} finally {
				ow.close();
				sw.close();
			}
		} catch (Throwable t) {
			// Any failure here asks the user to copy the text somewhere safe and returns null,
			// which DoUpload then passes on as the upload data.
			Toast.makeText(getContext(), "保存文章数据失败，请自行复制到安全位置。", Toast.LENGTH_LONG).show();

			MiStatInterface.recordException(t);
			return null;
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.works_btn_camera) {
			doCamera();
		} else if (view.getId() == R.id.works_btn_photo) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			intent.addCategory(Intent.CATEGORY_OPENABLE);

			try {
				startActivityForResult(
						Intent.createChooser(intent, "选择文件"), FILE_SELECT_CODE);
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(getContext(),
						"亲，木有文件管理器啊-_-!!", Toast.LENGTH_SHORT).show();
			}
		} else if (view.getId() == R.id.works_btn_attach) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("*/*");
			intent.addCategory(Intent.CATEGORY_OPENABLE);

			try {
				startActivityForResult(
						Intent.createChooser(intent, "选择文件"), FILE_SELECT_CODE);
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(getContext(),
						"亲，木有文件管理器啊-_-!!", Toast.LENGTH_SHORT).show();
			}
		} else if (view.getId() == R.id.works_btn_record) {
			// Set before the confirm dialog so that a rotation while it is open does not recreate
			// the activity. onNo clears it.
			isRecording = true;
			CommonHelper.showAskDialog(view.getContext(), "使用录音笔功能，随时随地进行采访、音乐创作和课堂记录，并通过附件分享给你的同学，只需要很少的流量。\n\n准备好了吗？点击“是”开始录音。", new CommonHelper.onAskCallback() {
				@Override
				public void onYes() {
					try {
						final MediaRecorder mRecorder = new MediaRecorder();
						mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

						String ext;
						// Below API 10 it records AMR-NB into the default container with an .amr
						// name. From API 10 up, both branches record AAC in MPEG-4 with an .m4a
						// name.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
							mRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
							ext = "amr";
							mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
						} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
							mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
							ext = "m4a";
							mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
						} else {
							mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
							ext = "m4a";
							mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
						}

						// Mono at 11025 Hz with an 11025 bps encoding rate. If a device rejects
						// these settings, the error is recorded and recording goes on.
						mRecorder.setAudioChannels(1);

						try {
							mRecorder.setAudioSamplingRate(11025);
							mRecorder.setAudioEncodingBitRate(11025);
						} catch (Throwable t) {
							MiStatInterface.recordException(t);
						}

						// Stored in mCaptureFile so finishRecordAudio can attach the file when
						// recording stops.
						mCaptureFile = new File(SdUtil.getRecordPath(ext));
						mRecorder.setOutputFile(mCaptureFile.toString());

						try {
							// If prepare fails, the recorder is released, the flag is cleared and
							// a permission hint is shown before returning.
							mRecorder.prepare();
						} catch (IOException e) {
							mRecorder.release();
							isRecording = false;
							CommonHelper.showMessageBox(getContext(), "录音失败，请确认您赋予了本应用使用麦克风录音的权限，建议检查安全管家类 App 的设置，并允许边做边学录音、定位、自启动和后台运行，以确保功能正常。");
							MiStatInterface.recordException(e);
							return;
						}

						// The dialog cannot be dismissed by touch. Its negative button and its
						// cancel listener both stop the recorder through finishRecordAudio.
						pd = new ProgressDialog(getContext());
						pd.setIndeterminate(true);
						pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						pd.setMessage("正在录音");
						pd.setCancelable(false);
						pd.setButton(DialogInterface.BUTTON_NEGATIVE, "停止录音", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finishRecordAudio(mRecorder);
							}
						});
						pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								finishRecordAudio(mRecorder);
							}
						});

						pd.show();
						mRecorder.start();
						isRecording = true;

						// A background thread posts a new elapsed-time message every 1000 ms while
						// the dialog is showing. When the dialog closes, isShowing returns false
						// and the loop ends.
						final long startTime = System.currentTimeMillis();
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									while (pd.isShowing()) {
										rootView.post(new Runnable() {
											@Override
											public void run() {
												float duration = (System.currentTimeMillis() - startTime);

												// For example, 75,500 ms gives minute = floor(75.5 /
												// 60) = 1 and seconds = (75500 - 60000) / 1000 = 15,
												// shown as "01:15".
												long minute = (long) Math.floor(duration / 1000.f / 60.f);
												String minuteStr = minute < 10 ? "0" + minute : Long.toString(minute);
												long seconds = (long) (duration - minute * 60 * 1000) / 1000;
												String s = seconds < 10 ? "0" + seconds : Long.toString(seconds);
												pd.setMessage("正在录音 " + minuteStr + ":" + s);
											}
										});
										Thread.sleep(1000);
									}
								} catch (Throwable t) {
								}
							}
						}).start();
					} catch (Throwable t) {
						// Any other setup failure clears the recording flag and shows the same
						// permission hint.
						isRecording = false;
						CommonHelper.showMessageBox(getContext(), "录音失败，请确认您赋予了本应用使用麦克风录音的权限，建议检查安全管家类 App 的设置，并允许边做边学录音、定位、自启动和后台运行，以确保功能正常。");
						MiStatInterface.recordException(t);
					}
				}

				@Override
				public void onNo() {
					isRecording = false;
				}
			});
		} else if (view.getId() == R.id.works_btn_video) {
			// Quality extra 1 requests high-quality video. The size limit is 200 MiB (209,715,200
			// bytes), and the target is kept in mCaptureFile for the result.
			mCaptureFile = new File(SdUtil.getVideoPath());
			Intent v = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			v.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			v.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCaptureFile));
			v.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 200L * 1024 * 1024);
			startActivityForResult(v, REQUEST_CODE_TAKE_VIDEO);
		}
	}

	/**
	 * Stops the recorder and attaches the file. Whether it succeeds or fails, the recorder is
	 * released and the recording flag is cleared so configuration changes recreate the activity again.
	 */
	private void finishRecordAudio(MediaRecorder mRecorder) {
		try {
			mRecorder.stop();
			addAttachment("录音", mCaptureFile.toString());
			Toast.makeText(getContext(), "录音已保存为附件", Toast.LENGTH_LONG).show();
		} catch (Throwable t) {
			CommonHelper
					.showMessageBox(getContext(), "录音失败，请确认您赋予了本应用使用麦克风录音的权限，建议检查安全管家类 App 的设置，并允许边做边学录音、定位、自启动和后台运行，以确保功能正常。");
			MiStatInterface.recordException(t);
		} finally {
			mRecorder.release();
			isRecording = false;
		}
	}

	/**
	 * Inserts an image view at pos and then a text box right after it, so each image is followed
	 * by a box. With pos -1, the focused box is split at its selection end. For "hello world" with
	 * the cursor at 5, the result is "hello", the image, then "\nworld", because the empty box
	 * added after the image is merged with the split-off "world".
	 */
	private void addImgArea(int pos, String imgID) {
		LinearLayout container = (LinearLayout) rootView.findViewById(R.id.editor_container);

		if (pos == -1) {
			View child = container.getFocusedChild();
			if (child != null && child instanceof EditText) {
				int cursor = ((EditText) child).getSelectionEnd();
				pos = container.indexOfChild(child);
				addTextArea(pos + 1, false);
				String text1, text2;
				text1 = ((EditText) child).getText().toString().substring(0, cursor);
				text2 = ((EditText) child).getText().toString().substring(cursor).trim();
				((EditText) child).setText(text1);
				((EditText) container.getChildAt(pos + 1)).setText(text2);
				pos++;
			} else {
				// With no focused text box, the image is appended at the end.
				pos = container.getChildCount();
			}
		}

		ImageView img = new ImageView(getContext());
		img.setPadding(5, 20, 5, 20);
		img.setScaleType(ImageView.ScaleType.FIT_CENTER);
		img.setAdjustViewBounds(true);
		img.setTag(imgID);
		container.addView(img, pos);

		String url;
		// An id starting with "http" is loaded as a URL as it stands. Any other id is treated as a
		// server hash under "/binary/".
		if (imgID.startsWith("http"))
			url = imgID;
		else
			url = "/binary/" + imgID;
		APICaller.getImageToView(url, img, false);

		addTextArea(pos + 1, true);
	}

	/**
	 * Adds an empty, borderless text box at pos (or at the end when pos is -1) and gives it focus.
	 * When combine is true, it then merges neighbouring boxes.
	 */
	private void addTextArea(int pos, boolean combine) {
		final LinearLayout container = (LinearLayout) rootView.findViewById(R.id.editor_container);

		if (pos == -1)
			pos = container.getChildCount();

		EditText text = new EditText(getContext());
		text.setTextSize(18);
		text.setBackgroundResource(0);
		text.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Backspace with the cursor at the very start of a box that has an image just
				// above it deletes that image instead of a character. For [T0, img, T2], this
				// leaves T0 holding T0 + "\n" + T2, with focus on it.
				if (event.getKeyCode() == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
					EditText et = (EditText)v;
					if (et.getSelectionStart() == 0 && et.getSelectionEnd() == 0) {
						int pos = container.indexOfChild(et);
						if (pos > 0) {
							if (container.getChildAt(pos - 1) instanceof ImageView) {
								container.removeView(container.getChildAt(pos - 1));

								combineTextArea();

								try {
									// After the image is removed, pos - 2 is the box above. When
									// the image was the first child, this index is -1, getChildAt
									// gives null, and the exception is swallowed.
									container.getChildAt(pos - 2).requestFocus();
								} catch (Throwable t) {
								}

								return true;
							}
						}
					}
				}

				// Any other key, or a backspace not at the start, is left to the EditText.
				return false;
			}
		});
		container.addView(text, pos);
		text.requestFocus();

		if (combine)
			combineTextArea();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Recreate the activity unless audio is being recorded.
		if (!isRecording)
			getActivity().recreate();
	}

	/**
	 * Keeps the editor free of adjacent pairs of the same kind. Two text boxes next to each other
	 * are joined with a newline into the first one. Two images next to each other get an empty
	 * text box inserted between them. Each pass fixes one pair and starts over, until a full scan
	 * finds none.
	 */
	private void combineTextArea() {
		LinearLayout container = (LinearLayout) rootView.findViewById(R.id.editor_container);

		// For clean operation, we always combine textarea by one cycle each time and call itself recursively.
		for (int i = 0; i < container.getChildCount() - 1; i++) {
			if (container.getChildAt(i) instanceof EditText && container.getChildAt(i + 1) instanceof EditText) {
				EditText t1 = (EditText) container.getChildAt(i);
				EditText t2 = (EditText) container.getChildAt(i + 1);
				t1.setText(t1.getText().toString() + '\n' + t2.getText().toString());
				container.removeViewAt(i + 1);

				combineTextArea();
				return;
			} else if (container.getChildAt(i) instanceof ImageView && container.getChildAt(i + 1) instanceof ImageView) {
				// addTextArea is called with combine false here, so the inserted box does not set
				// off a second merge before this recursion runs.
				addTextArea(i + 1, false);

				combineTextArea();
				return;
			}
		}
	}

	/**
	 * One entry in the attachment list. It is serialized into instance state and shown by
	 * AttachmentListAdapter. name is both the display title and the upload file name, path is the
	 * local file, and size is in bytes. Images get img_bitmap as a thumbnail, and other files get
	 * img_resource_id.
	 */
	public static class AddedAttachmentInfo {
		public String name;
		public String path;
		public long size;
		public int img_resource_id;
		public Bitmap img_bitmap;
	}
}
