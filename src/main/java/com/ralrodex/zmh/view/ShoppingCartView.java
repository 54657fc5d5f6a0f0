package com.ralrodex.zmh.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.application.XApplication;

import v4.CartGoods;

/**
 * The cart icon with a badge: how many goods the cart holds (no badge when it is empty).
 */
public class ShoppingCartView extends FrameLayout {

	private final TextView countText;

	public ShoppingCartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.shopping_cart_view, this);
		countText = findViewById(R.id.cartCountText);
		// Refreshing here makes the badge right as soon as the view is inflated.
		refresh();
	}

	/** Reads the cart again. */
	public void refresh() {
		int count = 0;
		for (CartGoods goods : XApplication.getInstance().getCart().values()) {
			// Quantities are summed, not distinct goods: 2 of one and 3 of another show 5.
			count += goods.getCount();
		}
		countText.setText(String.valueOf(count));
		// A total of zero or below hides the badge.
		countText.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}
}
