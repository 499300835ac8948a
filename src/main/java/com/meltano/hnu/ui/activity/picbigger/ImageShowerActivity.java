/*
 * Shows one image full screen with no title bar. The "image" extra is turned into a URI that the
 * universal image loader accepts and is handed to it for the ImageView. A tap on the image closes
 * the activity.
 */
package com.meltano.hnu.ui.activity.picbigger;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.meltano.hnu.R;
import com.meltano.hnu.ui.base.BaseMSCActivity;
import com.meltano.hnu.uitls.StringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 全屏查看图片，参数image为网络地址、content://地址或本地文件路径；点击关闭
 */
public class ImageShowerActivity extends BaseMSCActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView; the window rejects feature
		// requests once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_image_shower);
		ImageView imageView = (ImageView) findViewById(R.id.image_show);
		String image = StringUtil.Object2String(getIntent().getStringExtra("image"));
		// 本地文件路径转成图片加载器认识的file://地址
		if (image.startsWith("/")) {
			image = "file://" + image;
		}
		// The loader fetches and decodes the image off the UI thread and sets it on the view when
		// it is ready.
		ImageLoader.getInstance().displayImage(image, imageView);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
