/*
 * Shows the stored profile photo and lets the user replace it with a gallery image, which is
 * copied into an app folder, uploaded as a multipart file and then registered on the server. The
 * picker result in onActivityResult sets change to 1 and fills name, fname and ext. The btnChange3
 * click checks these and starts CopyingTask, which runs sendFile to set filepath, filename and
 * fsize. On an empty result it starts AsyncHttpPost to upload; a "success" reply starts
 * AsyncHttpPost2, and its "success" stores the new URL in database row 1. The steps pass data only
 * through the activity's fields, so each task must start after the one before it finishes.
 */
package com.my.onlinevarsity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.facebook.drawee.view.SimpleDraweeView;
import com.my.onlinevarsity.Utility.AppLog;
import com.my.onlinevarsity.Utility.Utils;
import com.my.onlinevarsity.database.DBAdapter;
import com.my.onlinevarsity.others.MyFunctions;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;

public class ChangePhotoActivity extends AppCompatActivity implements View.OnClickListener {

	private final static String TAG = ChangePhotoActivity.class.getSimpleName();
	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
	 */
	private final int RC_HANDLE_STORAGE_PERMISSION = 1;

	static final int MSG_TEXT = 0;

	Toolbar mToolbar;

	ImageLoader imageLoader;
	DisplayImageOptions options;
	ImageLoaderConfiguration config;
	DBAdapter dba;
	SimpleDraweeView imgProfile;
	ImageView btnProfile;
	LinearLayout lrProfile;
	Button btnChange;
	ProgressDialog pd,upd;
	MyFunctions mf;
	String[] imageUrls;
	ImageLoadingListener animateFirstListener;

	/**
	 * Shared with the inner tasks: sendFile sets filepath and filename, AsyncHttpPost reads them
	 * when it is constructed, and AsyncHttpPost2 reads filename and ext. Only AsyncHttpPost2
	 * writes error, and only when its request throws.
	 */
	String photo="", uid="",error="",logo="0",filename="",filepath="",ufilename="";
	/**
	 * 0 means no usable image has been picked and 1 means one has; only onActivityResult sets it,
	 * and the btnChange3 click branches on it.
	 */
	int change=0;
	int serverResponseCode = 0;
	AsyncHttpPost asyncHttpPost=  null;
	AsyncHttpPost2 asyncHttpPost2=  null;
	File selectedFile=null;
	Uri uri;
	/**
	 * onActivityResult fills path, name, timestamp, fname and ext. sendFile replaces fsize with
	 * the copied file's byte count, which is later sent as FSIZE.
	 */
	String path="", name="", timestamp="",fname="",temp="",ext="",fsize="0KB";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_change_photo);
		mToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		init();
	}

	private void init(){

		getSupportActionBar().setTitle(getTitle());

		// Configures the ImageLoader singleton to use lower-priority threads, MD5 disk-cache names
		// and last-in-first-out task order; options below define placeholder images and caching
		// for loads made through it.
		config = new ImageLoaderConfiguration.Builder(this)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();

		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
		animateFirstListener = new AnimateFirstDisplayListener();

		options =  new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.bio_nopic)
				.showImageForEmptyUri(R.drawable.bio_nopic)
				.showImageOnFail(R.drawable.bio_nopic)
				.resetViewBeforeLoading(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(0))
				.build();


		// One dialog serves both the copying step and the final update step; its Cancel button
		// cancels only asyncHttpPost2, if one exists.
		pd = new ProgressDialog(this);
		pd.setMessage("Please wait while loading...");
		pd.setIndeterminate(true);
		pd.setCancelable(false);
		pd.setButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(asyncHttpPost2!=null) {
					asyncHttpPost2.cancel(true);
				}
				pd.dismiss();
			}
		});
		mf = new MyFunctions(ChangePhotoActivity.this);
		dba = new DBAdapter(this);
		dba.open();

		imgProfile = findViewById(R.id.imgProfile);
		imgProfile.setOnClickListener(this);
		btnProfile=findViewById(R.id.btnProfile);
		btnProfile.setOnClickListener(this);
		btnChange= findViewById(R.id.btnChange3);
		btnChange.setOnClickListener(this);

		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Utils.setToolbarTextAndIcon(getSupportActionBar(), mToolbar, "Profile Photo Edit");

		// Reads the row with id 1. The loop keeps the last row's values, and an empty cursor
		// leaves uid and photo as "" and logo as "0".
		Cursor cur = dba.selectByID(1);
		cur.moveToFirst();
		while (cur.isAfterLast() == false) {
			uid = cur.getString(cur.getColumnIndex(dba.KEY_UID));
			photo = cur.getString(cur.getColumnIndex(dba.KEY_PHOTO));
			logo = cur.getString(cur.getColumnIndex(dba.KEY_LOGO));
			cur.moveToNext();
		}

		imageUrls = new String[]{photo};

		imgProfile.setImageURI(imageUrls[0]);

		// getExtras() must not be null, so the launching intent has to carry extras; a "change"
		// value of 1 opens the gallery at once.
		int isClicked = getIntent().getExtras().getInt("change", 0);
		if(isClicked==1) {
			pickImageFromGallery();
		}
	}

	/**
	 * The picker opens only if permission is already held; otherwise a request is made, and
	 * because the grant callback does not reopen the picker, the user has to tap again.
	 */
	private void pickImageFromGallery() {
		boolean isStoragePermissionSecured = checkStoragePermission();

		if(isStoragePermissionSecured) {
			Intent pickPhoto = new Intent(Intent.ACTION_PICK,
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			// Request code 0 is not checked later; onActivityResult looks only at resultCode.
			startActivityForResult(pickPhoto, 0);
		}
	}

	private boolean checkStoragePermission() {
		int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// Below API 23, permissions are granted at install time, so no runtime check is needed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || rc == PackageManager.PERMISSION_GRANTED) {
			AppLog.e(TAG, "checkStoragePermission: Storage permission is allowed");
			return true;
		}

		requestStoragePermission();
		return false;
	}

	private void requestStoragePermission() {
		AppLog.i(TAG, "Storage permission is not granted. Requesting permission");

		final String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
		// When no rationale is needed, the request is made directly; otherwise an explanation
		// dialog is shown first, and its Ok button makes the request.
		if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			requestPermissions(permissions, RC_HANDLE_STORAGE_PERMISSION);
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle("Permission")
				.setMessage(getString(R.string.permission_phone_rationale))
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ChangePhotoActivity.this.requestPermissions(permissions, RC_HANDLE_STORAGE_PERMISSION);
					}
				})
				.setCancelable(false);

		builder.create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	                                       int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == RC_HANDLE_STORAGE_PERMISSION) {
			// Any outcome other than a granted storage request, including an empty grant array
			// from an interrupted request, falls through to the error dialog.
			if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				AppLog.d(TAG, "Storage permission granted");
				return;
			}
		}

		String message = "You have to allow permissions from settings to work with this app.";
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle("Permission Error")
				.setMessage(message)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setCancelable(false);

		builder.create().show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_logo, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}


	private void showDialog1(String title, String msg){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	@Override
	public void onClick(View v) {
		// The image and the small button always open the picker, but btnChange3 picks, uploads or
		// reports depending on change.
		switch(v.getId()){
			case R.id.imgProfile:
				pickImageFromGallery();
				break;
			case R.id.btnProfile:
				pickImageFromGallery();
				break;
			case R.id.btnChange3:

				if(change==0) {
					pickImageFromGallery();
				}
				else if(change==1){
					boolean isStoragePermissionSecured = checkStoragePermission();

					if(isStoragePermissionSecured) {
						if(mf.isConnectingToInternet()){

							// The extension is matched without regard to case, so "JPG" passes and
							// "webp" shows Invalid Image Format.
							if (ext.equalsIgnoreCase("gif") || ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("png")) {
								new CopyingTask().execute("");
							} else {
								showDialog1("Alert Message", "Invalid Image Format");
							}
						}
						else {
							showDialog1("Alert Message", "Network Error");
						}
					}
				}
				else{
					showDialog1("Alert Message", "Invalid Image");
				}
				break;
		}
	}



	/**
	 * Runs on CopyingTask's background thread. Returns "" when the image is copied and passes the
	 * checks; otherwise it returns a message or the exception text, so callers never see an
	 * exception. Each run writes a file named fname.ext in the app's Documents/OV/Files folder,
	 * overwriting any file of that name.
	 */
	public String sendFile(String fname,String ext,File fileToSend,String timestamp) {
		try {
			File filedir = new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),"OV/Files/");
			if(!filedir.exists()) {
				filedir.mkdirs();
			}

			File myFile = new File(filedir, fname + "." + ext);

			if (!myFile.exists()) {
				myFile.createNewFile();
			}

			// Get the selected file from the activity and copy the file into the our application's directory
			if (fileToSend.exists()) {
				InputStream in = new FileInputStream(fileToSend);
				OutputStream out = new FileOutputStream(myFile);

				// Copies in 10 KB chunks until read returns -1 at end of stream.
				byte[] buf = new byte[10240];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				in.close();
				out.close();
			}
			else{
				return "Unable to send non existed file!";
			}

			// Check if file is copied successfully
			if (myFile.exists()) {
				if(myFile.length()>0) {
					if (mf.isConnectingToInternet() && myFile.exists()) {

						long fsize = myFile.length();
						// Size in MiB: 5,242,880 bytes gives 5.0 and passes, and exactly
						// 10,485,760 bytes gives 10.0 and still passes because the test is <=.
						double fmb = (fsize/1024.00)/1024.00;
						try {
							this.fsize=""+fsize;
							System.out.println("Photo SIZE: "+fmb+"MB");
							if(fmb<=10){
								// Set only on success; AsyncHttpPost reads these when it is
								// constructed, so it must be created after this point.
								this.filepath = myFile.getAbsolutePath();
								this.filename = myFile.getName();
								System.out.println("Photo Filepath " + this.filepath);
								System.out.println("Photo Filename " + this.filename);

								return "";
							}
							else{
								return "File size should be less than 10 MB.";

							}
						}
						catch (Exception e) {
							return e.toString();
						}
					}
					else{
						return "Unable to send file due to network error or file doesn't exist!";
					}
				}
				else{
					return "Unable to send empty file!";
				}
			}
			else{
				return "Unable to send empty file!";
			}
		} catch (Exception e) {
			return e.toString();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any result other than RESULT_OK, including a cancelled picker, resets change and shows a
		// toast.
		if (resultCode == RESULT_OK) {
			try {
				change=1;//change profile photo
				Uri selectedImage = data.getData();
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				options.inSampleSize = 8;
				imgProfile.setImageURI(selectedImage);

				String imgPath = data.getDataString();
				// Resolves the content URI to a file path through the DATA column; a null path
				// makes the File constructor throw, which the catch turns into the toast with
				// change reset.
				selectedFile = new File(getRealPathFromURI(imgPath));

				path = selectedFile.getAbsolutePath();
				name = selectedFile.getName();

				// Builds a 14-character base name from the timestamp by mapping '.', '-', ' ' and
				// ':' to '_' and then dropping every '_'. For example, "1234-56-78 90:12:34.5"
				// becomes "123456789012345", which is cut to "12345678901234". Fewer than 14
				// characters left makes substring throw.
				timestamp = "" + mf.getTimestamp();
				fname = timestamp.trim();
				fname = fname.replace('.','_');
				fname = fname.replace('-','_');
				fname = fname.replace(' ','_');
				fname = fname.replace(':','_');

				temp = "";
				for(int j=0;j<fname.length();j++){
					if(fname.charAt(j)!='_') {
						temp = temp+""+fname.charAt(j);
					}
				}
				fname = temp.substring(0, 14);

				// Extension of the original file name, used for the format check, the copy's name
				// and FMIME.
				ext = GetFileExt(name);
			} catch (Exception e) {
				change=0;//change profile photo
				Toast.makeText(this, "Unable to get Image!",
						Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}

		}
		else{
			change=0;//change profile photo
			Toast.makeText(this, "Unable to get Image!",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns the text after the last dot, e.g. "photo.JPG" gives "JPG"; with no dot, lastIndexOf
	 * returns -1 and the whole name comes back.
	 */
	public String GetFileExt(String fileName){
		return fileName.substring(fileName.lastIndexOf(".")+1,fileName.length());
	}

	private String getRealPathFromURI(String contentUri) {
		Uri uri = Uri.parse(contentUri);
		Cursor cursor = getContentResolver().query(uri, null, null, null, null);
		// If the provider returns no cursor, the URI's own path is used; otherwise the DATA column
		// of the first row is used.
		if (cursor == null) {
			return uri.getPath();
		} else {
			cursor.moveToFirst();
			int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
			return cursor.getString(idx);
		}
	}

	/**
	 * Shows pd while sendFile runs off the main thread, then starts the upload only when sendFile
	 * returned "".
	 */
	public class CopyingTask extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.setMessage("Copying Image...");
			pd.show();
		}

		@Override
		protected String doInBackground(String... params) {

			try {
				return sendFile(fname,ext,selectedFile,timestamp);
			} catch(Exception e) {
				return e.toString();
			}
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			pd.dismiss();

			if(s.length()==0){
				if(mf.isConnectingToInternet()) {
					asyncHttpPost = new AsyncHttpPost();
					// Endpoint is the url1 string resource followed by the script name.
					asyncHttpPost.execute(getResources().getString(R.string.url1) + "upload_profile_photo.php");
				}
				else{
					showDialog1("Alert Message","Network Error");
				}
			}
			else{
				showDialog1("Error Message",s);
			}
		}
	}

	/**
	 * The field initializers capture filename and filepath when the object is created, not when it
	 * runs. totalSize is filled in just before the request is sent.
	 */
	public class AsyncHttpPost  extends AsyncTask<String, String, String> {
		long totalSize=0;
		String fileName = filename;
		File sourceFile = new File(filepath);


		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			upd = new ProgressDialog(ChangePhotoActivity.this);
			upd.setMessage("Uploading profile image. Please wait...");
			upd.setIndeterminate(false);
			upd.setMax(100);
			upd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			upd.setCancelable(false);
			upd.setButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					asyncHttpPost.cancel(true);
					upd.dismiss();
					showDialog1("Alert Message","Profile image uploading is cancelled.");
				}
			});
			upd.show();
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			super.onProgressUpdate(progress);
			// Progress values arrive as percent strings from the transfer listener below.
			upd.setProgress(Integer.parseInt(progress[0]));

		}

		@Override
		protected String doInBackground(String... params) {
			try {
				String result = null;
				if (!sourceFile.isFile()) {
					return "Error: Invalid file!";
				}
				else {
					// Turns off HTTP keep-alive as a system property, which affects the whole
					// process and not just this request.
					System.setProperty("http.keepAlive", "false");
					final HttpClient httpClient = new DefaultHttpClient();
					final BasicHttpContext localContext = new BasicHttpContext();
					HttpPost httpPost = null;


						httpPost = new HttpPost(params[0]);
						httpPost.setHeader("uid",uid);
						httpPost.setHeader("usertoken",mf.getUserToken());

						try {
							CustomMultiPartEntity multipart = new CustomMultiPartEntity(
									new CustomMultiPartEntity.ProgressListener() {

										@Override
										public void transferred(long num) {
											// Percent sent so far: 512,000 of 1,024,000 bytes
											// gives 50.
											publishProgress("" + (int) ((num / (float) totalSize) * 100));
										}
									});


							FileBody file = new FileBody(new File(sourceFile.getAbsolutePath()));
							multipart.addPart("uploaded_file",file);
							// Read before execute, so that progress callbacks during the transfer
							// divide by the real length and not by 0.
							totalSize = multipart.getContentLength();
							httpPost.setEntity(multipart);
							HttpResponse response = httpClient.execute(httpPost, localContext);
							result = EntityUtils.toString(response.getEntity());
							return result;
						} catch (Exception e) {
							System.out.println("Exception "+e);
							// A failure while building or sending the request returns null, which
							// onPostExecute treats as an error.
							return null;
						}
				}
			} catch (Exception e) {
				System.out.println("Exception "+e);
				return e.toString();
			}
		}


		@Override
		protected void onPostExecute(String s) {
			upd.dismiss();
			// The reply must be exactly "success"; unlike AsyncHttpPost2, the body is not trimmed
			// here.
			if(s!=null && s.equals("success")){
				if(mf.isConnectingToInternet()){
					pd.setMessage("Updating...");
					pd.show();


					asyncHttpPost2 = new AsyncHttpPost2();
					asyncHttpPost2.execute(getResources().getString(R.string.url1) + "update_profile_photo.php");
				}
				else{
					showDialog1("Alert Message", "Network Error");
				}
			}
			else{
				showDialog1("Error Message",s);
			}
		}
	}





	/**
	 * Posts the uploaded file's name, server path, extension and size as form fields, and returns
	 * the reply body. If the request throws, it stores the exception text in error and returns "".
	 */
	public class AsyncHttpPost2 extends AsyncTask<String, String, String>{
		@Override
		protected String doInBackground(String... params) {
			try {
				System.setProperty("http.keepAlive", "false");
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(params[0]);
				httpPost.setHeader("uid",uid);
				httpPost.setHeader("usertoken",mf.getUserToken());

				List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("UID", uid));
				nameValuePairs.add(new BasicNameValuePair("FNAME", filename));
				// Server path is a fixed folder followed by the file name that sendFile produced.
				nameValuePairs.add(new BasicNameValuePair("FPATH", "sites/default/files/imagecache/profile_picture/"+filename));
				nameValuePairs.add(new BasicNameValuePair("FMIME", ext));
				nameValuePairs.add(new BasicNameValuePair("FSIZE",fsize));
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				HttpResponse response = httpClient.execute(httpPost);

				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				StringBuffer stringBuffer = new StringBuffer("");
				String line = "";
				String NL = System.getProperty("line.separator");
				while((line = bufferedReader.readLine()) != null){
					// Each line is followed by the platform line separator, so onPostExecute must
					// trim before comparing with "success".
					stringBuffer.append(line + NL);
				}
				bufferedReader.close();

				return stringBuffer.toString();
			} catch (Exception e) {
				error = e.toString();
				return "";
			}
		}

		@Override
		protected void onPostExecute(String s) {
			pd.dismiss();
			s=s.trim();
			if(s.equals("success")){
				String url = getResources().getString(R.string.url3)+filename;
				// Stores url3 plus the file name in row 1, so the next onCreate shows the new
				// photo.
				dba.updatePhotoUrl(1, url);
				showDialog1("Message", "Profile photo updated successfully.");
			}
			else{
				// Exception text, when set, takes precedence over the server's reply body.
				showDialog1("Error Message", error.length()>0 ? error : s);
			}

		}
	}





	/**
	 * Fades in each image URI only the first time it loads; the static synchronized list is shared
	 * by every instance and the loader threads.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Always reports RESULT_OK to the caller, whether or not the photo was changed.
		setResult(RESULT_OK);
		super.onBackPressed();
	}
}
