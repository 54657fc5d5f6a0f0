/*
 * A product detail screen built from intent extras into a CartGoods with a starting count of 1.
 * The count view, the quick-add buttons and both purchase paths all work through that one goods
 * object. Buying checks login and the count, then opens order confirmation for a result, and an OK
 * result closes this screen too. Adding to cart stores the goods in the app and refreshes the cart
 * view, which is also refreshed when the cart dialog closes and on each resume. Viewing the
 * product logs a Umeng analytics event.
 */
package com.ralrodex.zmh.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.ralrodex.zmh.R;
import com.ralrodex.zmh.application.XApplication;
import com.ralrodex.zmh.view.GoodsCountControllView;
import com.ralrodex.zmh.view.HeaderView;
import com.ralrodex.zmh.view.ShoppingCartView;
import com.ralrodex.zmh.view.touchimage.TouchImageView;

import java.util.HashMap;
import java.util.Map;

import u4.CartDialog;
import v4.CartGoods;
import app.util.AppUtils;

// 商品详情
public class GoodsDetailActivity extends BaseActivity
{
    private CartGoods goods;
    private GoodsCountControllView countView;
    private ShoppingCartView cartView;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked; only request 1 (the order confirmation) is started
        // here, so RESULT_OK from it closes the detail screen as well.
        if (resultCode == RESULT_OK)
        {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.goods_detail_activity);

        HeaderView headerView = (HeaderView) findViewById(R.id.headerView);
        headerView.setTitle("商品详情");
        headerView.hideDivider();

        // Without extras there is nothing to show, so the screen closes before any view depends on
        // goods.
        if (getIntent().getExtras() == null)
        {
            finish();
            return;
        }
        // Missing extras fall back to 0 for numbers and null for strings.
        float price = getIntent().getExtras().getFloat("price");
        float vipPrice = getIntent().getExtras().getFloat("vipPrice");
        String name = getIntent().getExtras().getString("name");
        String cover = getIntent().getExtras().getString("cover");
        String goodsId = getIntent().getExtras().getString("goodsId");
        int limitLevel = getIntent().getExtras().getInt("limitLevel");
        int limitCount = getIntent().getExtras().getInt("limitCount");
        int storage = getIntent().getExtras().getInt("storage");

        goods = new CartGoods();
        goods.setCount(1);
        goods.setName(name);
        goods.setCover(cover);
        goods.setGoodsId(goodsId);
        goods.setPrice(price);
        goods.setVipPrice(vipPrice);
        goods.setLimitLevel(limitLevel);
        goods.setLimitCount(limitCount);
        goods.setStorage(storage);

        TextView nameText = (TextView) findViewById(R.id.goodsNameText);
        nameText.setText(name);

        TextView priceText = (TextView) findViewById(R.id.goodsPriceText);
        // The price label's current text size, in pixels, is passed so formatPrice can size its
        // formatted price text.
        int textSize = (int) priceText.getTextSize();
        priceText.setText(AppUtils.formatPrice(GoodsDetailActivity.this, goods.getPrice(), goods.getVipPrice(), textSize));

        countView = (GoodsCountControllView) findViewById(R.id.goodsCountView);
        // Binds the count view to goods, so the quick-add buttons and the checks below see one
        // shared count.
        countView.setCountModel(goods);

        TouchImageView coverImg = ((TouchImageView) findViewById(R.id.coverImg));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) coverImg.getLayoutParams();
        // The cover is made square, with each side equal to the screen width.
        params.width = AppUtils.screenWidth;
        params.height = AppUtils.screenWidth;
        coverImg.setLayoutParams(params);
        XApplication.getInstance().loadImage(cover, coverImg);
        TextView limitText = (TextView) findViewById(R.id.limitText);
        String limit = goods.getLimitText();
        // A non-empty limit text gets four leading spaces; an empty one hides the view entirely.
        if (limit.length() > 0)
        {
            limit = "    " + limit;
        }
        limitText.setText(limit);
        limitText.setVisibility(limit.length() > 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.add20Btn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each quick-add button adds its fixed amount (20, 50 or 100) through the count
                // view rather than setting the count directly.
                countView.addCount(20);
            }
        });
        findViewById(R.id.add50Btn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                countView.addCount(50);
            }
        });
        findViewById(R.id.add100Btn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                countView.addCount(100);
            }
        });
        findViewById(R.id.buyBtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!AppUtils.checkLogin(GoodsDetailActivity.this))
                {
                    return;
                }
                // checkCount returns null when the count is acceptable and otherwise a message to
                // toast; add-to-cart repeats the same check.
                String hint = goods.checkCount(goods.getCount());
                if (hint != null)
                {
                    showToast(hint);
                    return;
                }
                Intent intent = new Intent(GoodsDetailActivity.this, ConfirmOrderActivity.class);// 去下单页面确认
                intent.putExtra("name", goods.getName());
                intent.putExtra("price", goods.getPrice());
                intent.putExtra("vipPrice", goods.getVipPrice());
                intent.putExtra("cover", goods.getCover());
                intent.putExtra("count", goods.getCount());
                intent.putExtra("goodsId", goods.getGoodsId());
                // isSpeedBuy marks this order as a direct purchase, and request code 1 routes its
                // result to onActivityResult.
                intent.putExtra("isSpeedBuy", true);
                startActivityForResult(intent, 1);
            }
        });

        cartView = (ShoppingCartView) findViewById(R.id.shoppingCartView);
        cartView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                CartDialog cartDialog = new CartDialog(GoodsDetailActivity.this);
                cartDialog.setDismissListener(new CartDialog.DismissListener()
                {
                    @Override
                    public void onDismiss()
                    {
                        // The dialog may change the cart, so the cart view is redrawn when it
                        // closes.
                        cartView.refresh();
                    }
                });
                cartDialog.show();
            }
        });
        cartView.refresh();
        findViewById(R.id.addInShoppingCartBtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!AppUtils.checkLogin(GoodsDetailActivity.this))
                {
                    return;
                }
                String hint = goods.checkCount(goods.getCount());
                if (hint != null)
                {
                    showToast(hint);
                    return;
                }
                // The cart view is refreshed right after adding so it reflects the new item.
                XApplication.getInstance().addToCart(goods);
                cartView.refresh();
            }
        });
        // 友盟统计
        try
        {
            Map<String, Object> eventParams = new HashMap<>();
            eventParams.put("product_name", name);
            eventParams.put("product_price", String.valueOf(price));
            MobclickAgent.onEventObject(GoodsDetailActivity.this, "view_product", eventParams);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    protected void onResume()
    {
        super.onResume();
        // Refreshes on every return, so cart changes made on other screens, such as after an
        // order, show here.
        cartView.refresh();
    }
}
