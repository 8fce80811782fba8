/*
 * Full-screen pager over the image files in the static ReviewSequenceActivity.files list, opened
 * at the file named by the image_name extra. That list is shared state: the page count, the title,
 * navigation and deletion all index into it through indexOf(currentImage). The adapter is created
 * only after the first global layout, when the pager has been measured and currentImage has been
 * found. Deleting removes a file from the list and from disk, or removes the whole sequence folder
 * when only one file is left.
 */
package app.brisaria.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import app.brisaria.R;
import app.brisaria.android.service.MixPanel;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.File;
import java.text.SimpleDateFormat;

public class ReviewImageActivity extends Activity
{
	/**
	 * Kept in step with the shown page. Every index is derived from it with indexOf, which yields
	 * -1 once it is no longer in the list.
	 */
	private File                 currentImage;
	private Toolbar              toolbar;
	private FullScreenImageAdapter imageAdapter;
	private ViewPager            viewPager;
	/**
	 * The folder that is deleted when its last image is deleted.
	 */
	private String               sequenceDir;

	public static final String IMAGE_URL = "image_url";
	private static final String  TAG       = ReviewImageActivity.class.getName();

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		MixPanel.track(this, "Used Review Single Image");
		sequenceDir = getIntent().getStringExtra("sequence_dir");

		setContentView(R.layout.review_image);
		viewPager = findViewById(R.id.edit_image_view_pager);

		toolbar = findViewById(R.id.toolbar);

		toolbar.inflateMenu(R.menu.edit_image);
		toolbar.setTitle("Edit image");
		toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(final View v)
			{
				NavUtils.navigateUpFromSameTask(ReviewImageActivity.this);
			}
		});
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(final MenuItem item)
			{
				boolean handled=false;

				switch (item.getItemId())
				{
					case android.R.id.home:
						NavUtils.navigateUpFromSameTask(ReviewImageActivity.this);
						handled = true;
						break;
				}
				return handled;
			}
		});

		ReviewSequencesActivity.makeBackArrowWhite(toolbar, this);

		// Deferred until layout. By then the name loop below has set currentImage, so
		// setCurrentItem can jump to it.
		final ViewTreeObserver vto = viewPager.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout()
			{
				imageAdapter = new FullScreenImageAdapter();
				viewPager.setAdapter(imageAdapter);

				viewPager.setCurrentItem(ReviewSequenceActivity.files.indexOf(currentImage));
				// Runs after onCreate returns, so this limit replaces the 5 set at the end of
				// onCreate.
				viewPager.setOffscreenPageLimit(1);

				final ViewTreeObserver obs = viewPager.getViewTreeObserver();
				// Before API 16 the removal method had the older name.
				if (Build.VERSION.SDK_INT >= 16)
				{
					obs.removeOnGlobalLayoutListener(this);
				}
				else
				{
					obs.removeGlobalOnLayoutListener(this);
				}

				/* called after viewPager gets initialized and has been measured
				 * no need to wait for onWindowFocusChanged() or onResume()
				 */
			}
		});

		final String imageName = getIntent().getStringExtra("image_name");
		// The last file with a matching name wins. No match leaves currentImage null, and refresh
		// then finishes the activity.
		for(final File f : ReviewSequenceActivity.files)
		{
		if (f.getName().equals(imageName))
		{
			currentImage = f;
		}
		}

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels)
			{

			}

			@Override
			public void onPageSelected(final int position)
			{
				// Keeps currentImage in step with swipes as well as button presses.
				currentImage = ReviewSequenceActivity.files.get(position);
				ReviewImageActivity.this.refresh();
			}

			@Override
			public void onPageScrollStateChanged(final int state)
			{

			}
		});

		viewPager.setOffscreenPageLimit(5);

		refresh();
	}

	private void refresh()
	{
		if (ReviewSequenceActivity.files == null || ReviewSequenceActivity.files.size() == 0 || currentImage == null)
		{
			finish();
		}
		else
		{
			final int i = ReviewSequenceActivity.files.indexOf(currentImage);
			// i is zero-based, so index 2 in a list of 10 files shows "3 of 10", followed by the
			// file's last-modified day, month and time.
			toolbar.setTitle(String.format("%s of %s, %s", i + 1, ReviewSequenceActivity.files.size(), new SimpleDateFormat("d MMM, HH:mm:ss").format(currentImage.lastModified())));
		}
	}

	public void deleteCurrentImage(final View v)
	{
		// With a single file left, the whole sequence folder is removed and the activity closes
		// instead of paging.
		if (ReviewSequenceActivity.files.size() == 1)
		{
			Utils.cascadingDelete(new File(sequenceDir));
			ReviewImageActivity.this.finish();
		}
		else
		{
			//remove current image dropping focus to previous image if current image is last image
			//focus next image otherwise

			final int newImageIndex;
			int curImageIndex = ReviewSequenceActivity.files.indexOf(currentImage);

			//change focus to previous image
			if (curImageIndex == ReviewSequenceActivity.files.size() - 1)
			{
				newImageIndex = curImageIndex - 1;
			}
			else
			{
				newImageIndex = curImageIndex;
			}
			imageAdapter.removeView(ReviewSequenceActivity.files.indexOf(currentImage));
			ReviewSequenceActivity.files.remove(currentImage);

			currentImage.delete();
			// getItemPosition returns POSITION_NONE, so this rebuilds every page against the
			// shortened list.
			imageAdapter.notifyDataSetChanged();

			currentImage = ReviewSequenceActivity.files.get(newImageIndex);
			viewPager.setCurrentItem(newImageIndex, true);

			refresh();
		}
	}

	public void nextImage(final View v)
	{
		int i = ReviewSequenceActivity.files.indexOf(currentImage);
		// Bounded at the last index. setCurrentItem then fires onPageSelected, which repeats the
		// assignment and refreshes the title.
		if (i < ReviewSequenceActivity.files.size() - 1)
		{
			currentImage = ReviewSequenceActivity.files.get(i + 1);
			viewPager.setCurrentItem(i + 1);
		}
	}

	public void previousImage(final View v)
	{
		int i = ReviewSequenceActivity.files.indexOf(currentImage);
		// Does nothing on the first image.
		if (i > 0)
		{
			currentImage = ReviewSequenceActivity.files.get(i - 1);
			viewPager.setCurrentItem(i - 1);
		}
	}

	/**
	 * Reads the static list on every call, so the count follows its current size.
	 */
	public class FullScreenImageAdapter extends PagerAdapter
	{

		private LayoutInflater inflater;

		public void addView(final View newPage, final int position)
		{
		}

		public void removeView(final int position)
		{
		}

		@Override
		public int getCount()
		{
			return ReviewSequenceActivity.files.size();
		}

		@Override
		public boolean isViewFromObject(final View view, final Object object)
		{
			return view == object;
		}


		@Override
		public Object instantiateItem(final ViewGroup container, final int position)
		{
			inflater = (LayoutInflater) ReviewImageActivity.this.getSystemService(ReviewImageActivity.this.LAYOUT_INFLATER_SERVICE);
			final  View viewLayout = inflater.inflate(R.layout.review_image_imageview, container,
					false);

			SubsamplingScaleImageView imgDisplay = (SubsamplingScaleImageView) viewLayout.findViewById(R.id.edit_image_imgDisplay);

			//get the file and rotate it if needed
			final File file = ReviewSequenceActivity.files.get(position);

			// The file's EXIF orientation, converted to degrees, is applied as a rotation of the
			// view itself.
			final int dOrientation = (int)Utils.exifOrientationToDegrees(file);
			imgDisplay.setRotation(dOrientation);
			imgDisplay.setImage(ImageSource.uri(Uri.fromFile(file)));

			imgDisplay.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(final View v)
				{

					final Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					// Opens the file of the page shown now, taken from the pager's current item
					// rather than the position this page was built for.
					intent.setDataAndType(Uri.fromFile(ReviewSequenceActivity.files.get(viewPager.getCurrentItem())), "image/*");
					ReviewImageActivity.this.startActivity(intent);
				}
			});
			imgDisplay.setDebug(false);
			// Add viewLayout to parentView
			container.addView(viewLayout);
			addView(imgDisplay, position);

			// The returned row layout is the object that isViewFromObject compares by identity.
			return viewLayout;
		}

		@Override
		public void destroyItem(final ViewGroup container, final int position, final Object object)
		{
			container.removeView((View) object);
			((SubsamplingScaleImageView)object).recycle();
		}

		@Override
		public int getItemPosition(final Object object)
		{
			// Makes the pager drop and recreate every page on notifyDataSetChanged instead of
			// keeping stale positions.
			return PagerAdapter.POSITION_NONE;
		}
	}

}
