/*
 * Reveals parts of the shared title bar, the right function area or the left back area, and
 * returns that container so the caller can attach a click listener; the View overloads search
 * inside a given view, the Activity overloads search the activity's window.
 */
package com.meltano.hnu.uitls;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.hnu.R;

public class WindowTitleUtil {

	public static View getRightLayout(View view , int resId){
		// Each lookup assumes the title-bar ids exist in the searched hierarchy; otherwise
		// findViewById returns null and the next call throws.
		View rightLayout = view.findViewById(R.id.lin_common_right_function);
		rightLayout.setVisibility(View.VISIBLE);
		ImageView ivAdd = (ImageView)view.findViewById(R.id.iv_add);//默认加号图片显示
		// A resId of 0 keeps the plus icon set in the layout.
		if(resId!=0){
			ivAdd.setImageResource(resId);
		}
		ivAdd.setVisibility(View.VISIBLE);
		return rightLayout;
	}
	
	public static View getRightLayout(Activity activity , String btnText){
		View rightLayout = activity.findViewById(R.id.lin_common_right_function);
		rightLayout.setVisibility(View.VISIBLE);
		// This overload sets only the button text and leaves iv_add as the layout has it.
		TextView tv = (TextView)activity.findViewById(R.id.tv_common_right_function_btn);
		tv.setText(btnText);
		return rightLayout;
	}
	
	public static View getRightLayout(Activity activity , int resId){
		View rightLayout = activity.findViewById(R.id.lin_common_right_function);
		rightLayout.setVisibility(View.VISIBLE);
		ImageView ivAdd = (ImageView)activity.findViewById(R.id.iv_add);//默认加号图片显示
		if(resId!=0){
		    ivAdd.setImageResource(resId);
		}
		ivAdd.setVisibility(View.VISIBLE);
		return rightLayout;
	}
	
	public static View getLeftBackLayout(Activity activity){
		View leftLayout = activity.findViewById(R.id.common_top_left_layout);
		leftLayout.setVisibility(View.VISIBLE);
		return leftLayout;
	}
	
	public static View getLeftBackLayout(View view){
		View leftLayout = view.findViewById(R.id.common_top_left_layout);
		leftLayout.setVisibility(View.VISIBLE);
		return leftLayout;
	}
}
