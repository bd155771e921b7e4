/*
 * Shows the image and video attachments of one conversation thread in a swipeable full-screen
 * pager and lets the user forward the shown file. onCreate reads the thread id and a start path
 * from the intent. getFilePaths then fills filePaths from the database and attachment folders, and
 * the inner adapter holds that same list and builds one page per path. Each page takes a bitmap
 * from ConversationViewActivity's memory cache, or decodes one through addBitmap, which fills that
 * cache. The contentType field is shared: getFilePaths, instantiateItem and the forward action
 * each overwrite it, and addBitmap reads whatever value was set last.
 */
package com.torrevex.cashewnut.activities.list;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.activities.ContactTabsActivity;
import com.torrevex.cashewnut.attachments.ContentType;
import com.torrevex.cashewnut.database.AttachmentStore;
import com.torrevex.cashewnut.database.mappers.DBHeaderMapper;
import com.torrevex.cashewnut.model.AttachmentModel;
import com.torrevex.cashewnut.model.HeaderModel;
import com.torrevex.cashewnut.util.Helper;
import com.torrevex.cashewnut.util.TorrevexLog;
import com.torrevex.cashewnut.util.Utilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ImageGalleryActivity extends CashewnutActivity {
	private static String TAG = ImageGalleryActivity.class.getSimpleName();
	/**
	 * Read from the "thread" extra and passed to the header lookup in getFilePaths.
	 */
	private String threadId =  "";
	/**
	 * Holds the attachment last loaded in getFilePaths; the fallback file name is read from this
	 * field.
	 */
	AttachmentModel attachmentModel;
	String contentType = "";
	/**
	 * Path handed to ContactTabsActivity on forward; stays empty when no file was found.
	 */
	String farwordImagePath = "";
	String currentPositionPath = "";
	/**
	 * Index of the start page; stays 0 when the "path" extra is not in the list.
	 */
	int currentAttachmentPosition;
	/**
	 * Same list object the adapter holds, so paths added here change the adapter's count directly.
	 */
	ArrayList<String> filePaths = new ArrayList<String>();
	AndroidImageAdapter adapter = null;
	private ViewPager viewPager;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_gallery);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setBackgroundColor(getResources().getColor(R.color.black));
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		viewPager = (ViewPager) findViewById(R.id.pager);


		Intent i = getIntent();
		threadId = i.getStringExtra("thread");
		currentPositionPath = i.getStringExtra("path");
		// The adapter must exist before the list is filled, because getFilePaths calls
		// adapter.notifyDataSetChanged for each path it adds.
		adapter = new AndroidImageAdapter(ImageGalleryActivity.this, filePaths);

		// onCreate runs on the UI thread, so runOnUiThread runs getFilePaths at once, and the list
		// is complete before the adapter is attached and the start index is looked up.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getFilePaths();
			}
		});
		viewPager.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		// adapter.imagePaths is filePaths, so for paths [a, b, c] and a "path" extra of b, the
		// pager opens on index 1 and the title reads "2 of 3".
		if(adapter.imagePaths.contains(currentPositionPath)){
			currentAttachmentPosition = adapter.imagePaths.indexOf(currentPositionPath);
			viewPager.setCurrentItem(currentAttachmentPosition, true);
		}
		if (!filePaths.isEmpty()) {
			farwordImagePath = filePaths.get(currentAttachmentPosition);
		}

		getSupportActionBar().setTitle((currentAttachmentPosition +1) + " of " + filePaths.size());

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}

			@Override
			public void onPageSelected(int position) {
				// The forwarded path starts as the start page and follows each selected page.
				farwordImagePath = adapter.imagePaths.get(position);
				getSupportActionBar().setTitle((position +1) + " of " + filePaths.size());
			}
		});
		
	}

	/**
	 * Collects the existing files of every image or video attachment in the thread, in header
	 * order and then attachment order. Only headers with more than two body parts whose
	 * "<localHeaderId>_0.txt" file exists in the attachment folder are scanned. The original file
	 * from getOriganlAttachment is preferred. Otherwise "<localHeaderId>_0_<name>" in the decrypt
	 * folder is used, with the folder chosen by whether restricted is 3.
	 */
	public void getFilePaths(){

		List<HeaderModel> messageHeaders =  DBHeaderMapper.getInstance().getConversationViewHeaders(threadId);
		for (int ind = 0; ind < messageHeaders.size(); ind++) {
			HeaderModel hModel = (HeaderModel) messageHeaders.get(ind);
			if (hModel.getNumberOfBodyparts() > 2) {
				String zipPath = Helper.getCashewnutFolderPath("attachment") + hModel.getLocalHeaderId() + "_0.txt";
				File oZip = new File(zipPath);
				if (oZip.exists()) {
					AttachmentStore astore = new AttachmentStore();
					Vector attachmentLocalIds = astore.getAttachmentsByHeaderLocalId(hModel.getLocalHeaderId());
					for (int at = 0; at < attachmentLocalIds.size(); at++) {
						attachmentModel = astore.getAttachmentByAttachmentLocalId(((Integer) attachmentLocalIds.elementAt(at)).intValue());
						String filePath = attachmentModel.getAttachmentOriginalFilePath();
						File file = getOriganlAttachment(hModel,attachmentModel);
						if (file == null) {
							String attachmnetFileName = this.attachmentModel.getAttachmentName();
							String encFileName = hModel.getLocalHeaderId() + "_0_" + attachmnetFileName;
							String sz = Helper.getAttachmentDecryptFolderPath((hModel.getRestricted() == 3)) + encFileName;
							// filePath starts as the stored original path, so when
							// getOriganlAttachment returns a file, that original path is the one
							// added.
							filePath = sz;
							file = new File(filePath);
						}
						if(filePath != null && !filePath.equals("") && file != null && file.exists()){
							this.contentType = attachmentModel.getAttachmentType();
							if (ContentType.isImageType(contentType) || ContentType.isVideoType(contentType)) {
								filePaths.add(filePath);
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Images are decoded at a quarter of each dimension (inSampleSize 4 turns 4000x3000 into
	 * 1000x750), rotated by their EXIF orientation, then passed through a PNG encode and decode.
	 * Videos get a mini thumbnail and a visible play button. The result is cached under the path,
	 * so the next page built for that path takes the cached branch in instantiateItem.
	 */
	private void addBitmap(final ImageView imgDisplay,final ImageView playButtoni, final String attchmentPath) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				Bitmap bitmap = null;
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 4;
				try {
					// contentType is set by instantiateItem from this same path just before the
					// call.
					if (ContentType.isImageType(contentType)) {
						ExifInterface e = new ExifInterface(attchmentPath);
						int orientation = e.getAttributeInt("Orientation", 0);
						Bitmap b = BitmapFactory.decodeFile(attchmentPath,options);
						ByteArrayOutputStream bytearroutstream = new ByteArrayOutputStream();
						b = Utilities.rotateBitmap(b, orientation);
						// PNG is lossless, so the quality value has no effect on the output.
						b.compress(Bitmap.CompressFormat.PNG, 90, bytearroutstream);
						ByteArrayInputStream bytearrinstream = new ByteArrayInputStream(bytearroutstream.toByteArray());
						bitmap = BitmapFactory.decodeStream(bytearrinstream);
						playButtoni.setVisibility(View.GONE);
					} else if (ContentType.isVideoType(contentType)) {
						playButtoni.setVisibility(View.VISIBLE);
						Bitmap b = ThumbnailUtils.createVideoThumbnail(attchmentPath,MediaStore.Video.Thumbnails.MINI_KIND);
						ByteArrayOutputStream bytearroutstream = new ByteArrayOutputStream();
						b.compress(Bitmap.CompressFormat.PNG, 70, bytearroutstream);
						ByteArrayInputStream bytearrinstream = new ByteArrayInputStream(bytearroutstream.toByteArray());
						bitmap = BitmapFactory.decodeStream(bytearrinstream);
					}
					imgDisplay.setImageBitmap(bitmap);		
					ConversationViewActivity.addBitmapToMemoryCache(attchmentPath, bitmap);
				} catch (Exception e) {
					TorrevexLog.i(TAG+e.getMessage());
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops drawable callbacks and detaches child views of the root layout as the activity
		// ends.
		unbindDrawables(findViewById(R.id.MainView));
		System.gc();
	}
	
	/**
	 * Walks the view tree depth first, handling children before their parent.
	 */
	private void unbindDrawables(View view) {
		if (view == null){
			return;
		}
		try	{
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++){
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				// AdapterView does not support removeAllViews and throws, so its children stay
				// attached.
				if (!(view instanceof AdapterView)){
					((ViewGroup) view).removeAllViews();
				}
			}

		} catch(Exception e) {
			TorrevexLog.i(TAG+e.getMessage());
		}	
	}

	/**
	 * Each page is inflated from layout_fullscreen_image, whose root must be a RelativeLayout
	 * because isViewFromObject and destroyItem cast the page object to it.
	 */
	public class AndroidImageAdapter extends PagerAdapter{
		private Activity activity;
		private ArrayList<String> imagePaths;
		private LayoutInflater inflater;

		// constructor
		public AndroidImageAdapter(Activity activity, ArrayList<String> imagePaths) {
			this.activity = activity;
			this.imagePaths = imagePaths;
		}

		@Override
		public int getCount() {
			return this.imagePaths.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((RelativeLayout) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			inflater = (LayoutInflater) activity
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View viewLayout = inflater.inflate(R.layout.layout_fullscreen_image, container,false);
			ImageView imgDisplay = (ImageView) viewLayout.findViewById(R.id.imgDisplay);
			ImageView vedioImage = (ImageView) viewLayout.findViewById(R.id.vedioImage);
			final ImageButton playButton = (ImageButton) viewLayout.findViewById(R.id.playButton);

			final String filePath = imagePaths.get(position);
			// The type here comes from the path rather than the stored attachment type, and it is
			// overwritten for every page built.
			contentType = ContentType.getContentType(filePath);
			Bitmap bitmap =	ConversationViewActivity.getBitmapFromMemCache(filePath);

			// On a cache miss addBitmap decodes and caches the bitmap. On a hit, videos show the
			// cached thumbnail in vedioImage, while images are decoded again at full size.
			if(bitmap == null){
				addBitmap(imgDisplay,playButton,filePath);
			}else{
				if (ContentType.isVideoType(contentType)) {
					playButton.setVisibility(View.VISIBLE);
					vedioImage.setImageBitmap(bitmap);
				}else{
					try {
						ExifInterface e;
						e = new ExifInterface(filePath);
						int orientation = e.getAttributeInt("Orientation", 0);
						Bitmap bitma = BitmapFactory.decodeFile(filePath);
						Bitmap b = Utilities.rotateBitmap(bitma, orientation);
						double y = b.getHeight();
						double x = b.getWidth();
						// Width becomes 1024 with the height kept in ratio: a 3000x2000 image
						// gives 2000 * (1024/3000.0) ≈ 682.7, truncated to 682.
						int bHeight = (int) (y * (1024/x));
						imgDisplay.setImageBitmap(getResizedBitmap(b,1024, bHeight));
						playButton.setVisibility(View.GONE);
					} catch (IOException e) {
						TorrevexLog.i(TAG+e.getMessage());
					}
				}
			}
			// Opens VideoPlayer with this page's path; the button is only made visible for video
			// pages.
			playButton.setOnClickListener(new View.OnClickListener() {			 
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(activity,VideoPlayer.class);
					intent.putExtra("path", filePath);
					activity.startActivity(intent);
				}
			});
			((ViewPager) container).addView(viewLayout);	
			return viewLayout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((RelativeLayout) object);

		}

	}
	/**
	 * Returns the stored original file only when getMessageFromThisDevice is above 1, the stored
	 * path is not blank, the file exists and its length equals the stored size. Any other case,
	 * including a thrown exception, returns null, and the caller falls back to the decrypt folder.
	 */
	private File getOriganlAttachment(HeaderModel hModel, AttachmentModel attachmentModel)
	{
		try
		{
			if ((hModel.getMessageFromThisDevice() > 1) && (attachmentModel.getAttachmentOriginalFilePath() != null) && !attachmentModel.getAttachmentOriginalFilePath().trim().equalsIgnoreCase(""))
			{
				File attachmentFile = new File(attachmentModel.getAttachmentOriginalFilePath());
				if ((attachmentFile.exists()) && (attachmentFile.length() == attachmentModel.getAttachmentSize())) {
					return attachmentFile;
				}
			}
		}
		catch (Exception e)
		{
			TorrevexLog.i(TAG + e.getMessage());
		}
		return null;
	}


	/**
	 * Scales x and y independently, e.g. 2000x1000 to 1024x512 uses 0.512 on both axes. bm is
	 * recycled, so callers must not use it afterwards.
	 */
	public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {

		int width = bm.getWidth();
		int height = bm.getHeight();

		float scaleWidth = ((float) newWidth) / width;

		float scaleHeight = ((float) newHeight) / height;

		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,matrix, false);
		bm.recycle();
		return resizedBitmap;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// Forward sends the shown path and its derived type to ContactTabsActivity, and Up sets
		// RESULT_OK and finishes. Every item, handled or not, returns true.
		switch (item.getItemId()) {		
			case R.id.fwd_image:try {
				// The type is always derived from the forwarded path.
				contentType = ContentType.getContentType(farwordImagePath);
				Intent localIntent = new Intent(context, ContactTabsActivity.class);
				localIntent.putExtra("forwarded_attchment", farwordImagePath);
				localIntent.putExtra("mimeType", contentType);

				startActivity(localIntent);
			} catch (Exception e) {
				TorrevexLog.i(TAG+ e.getMessage());
			}
			break;	
			case android.R.id.home:
				setResult(Activity.RESULT_OK);
				finish();
				break;
		}
		return true;  
	}



	/**
	 * Nothing is inflated here; returning true lets the menu be shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
}
