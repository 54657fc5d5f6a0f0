/*
 * Attaches itself to the bottom of a RelativeLayout, focuses its text field and raises the
 * keyboard. Each send posts the text with the post's id and table type. Only a response whose code
 * is ServerApi.SUCCESS_CODE adds the parsed comment to the post, hides the keyboard, removes the
 * view and calls the listener, so on any other code the box stays open with its text.
 */
package com.ralrodex.zmh.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.server.ApiPaths;
import com.ralrodex.zmh.server.ServerApi;
import com.ralrodex.zmh.server.SimpleResponseListener;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import app.util.DebugLog;
import v4.DynamicInfo;
import v4.DynamicParser;

/**
 * A box for writing a comment, laid at the bottom of a screen's root layout. Sending posts the
 * comment (an empty one is not sent); once the server has it, it heads the post's comments, the
 * box goes and the listener hears.
 */
public class SendCommentView extends LinearLayout {

	private final EditText commentEdit;

	public SendCommentView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.send_comment_view, this);
		commentEdit = findViewById(R.id.commentEdit);
	}

	public void show(final RelativeLayout parent, final DynamicInfo dynamic, final CommentSentListener listener) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		parent.addView(this, params);
		commentEdit.requestFocus();
		InputMethodManager input = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		input.showSoftInput(commentEdit, InputMethodManager.SHOW_IMPLICIT);
		findViewById(R.id.sendBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is trimmed, so text made only of spaces counts as empty.
				String content = commentEdit.getText().toString().trim();
				if (content.length() == 0) {
					return;
				}
				Map<String, String> params = new HashMap<>();
				params.put("fkId", dynamic.getId());
				params.put("tableType", String.valueOf(dynamic.getTableType()));
				params.put("content", content);
				ServerApi.getInstance().sendRequest(ApiPaths.commentSavePath, params, 1, new SimpleResponseListener() {
					@Override
					public void onEvent(JSONObject response) {
						DebugLog.logDebugFormat("sendComment:%s", response.toString());
						// Any other code returns early, leaving the text and the keyboard in place
						// so the user can send again.
						if (response.optInt("code") != ServerApi.SUCCESS_CODE) {
							return;
						}
						// DynamicParser builds the comment from the response's data object.
						dynamic.addComment(DynamicParser.parse(response.optJSONObject("data")));
						input.hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);
						// Removing the view from the parent that show added it to ends this box's
						// life, and the listener is told only afterwards.
						parent.removeView(SendCommentView.this);
						listener.onCommentSent();
					}
				});
			}
		});
	}

	public interface CommentSentListener {
		void onCommentSent();
	}
}
