package com.melnemex.jointhedots;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.melnemex.common.sound.SoundPoolManager;
import com.melnemex.jointhedots.common.PaintingManager;
import com.melnemex.jointhedots.free.R;

/**
 * The drawing screen: shows the category's current painting in the DrawView and moves through
 * the category with the next and previous buttons.
 */
public class DrawActivity extends Activity implements View.OnClickListener {
	public static final String EXTRA_CATEGORY = "category";

	private PaintingManager paintingManager;
	private SoundPoolManager soundPoolManager;
	private DrawView drawView;
	private String category;

	/**
	 * The painting is set before the view is laid out, since its first size change builds it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		category = getIntent().getStringExtra(EXTRA_CATEGORY);
		paintingManager = new PaintingManager(getSharedPreferences(PaintingManager.SHARED_PREF_PICASO, MODE_PRIVATE), this);
		paintingManager.init();
		soundPoolManager = new SoundPoolManager(this);
		soundPoolManager.loadSound(R.raw.no);
		drawView = (DrawView) findViewById(R.id.script);
		drawView.setSoundPoolManager(soundPoolManager);
		drawView.setPainting(paintingManager.getPainting(category));
		for (int id : new int[] {R.id.prev, R.id.next, R.id.home}) {
			findViewById(id).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.next:
				showPainting(paintingManager.getNextPainting(category));
				break;
			case R.id.prev:
				showPainting(paintingManager.getPreviousPainting(category));
				break;
			case R.id.home:
				finish();
				break;
		}
	}

	private void showPainting(PaintingManager.Painting painting) {
		drawView.setPainting(painting);
		drawView.cleanUp();
		drawView.initView();
	}

	@Override
	protected void onDestroy() {
		drawView.cleanUp();
		soundPoolManager.releaseSoundManager();
		super.onDestroy();
	}
}
