/*
 * Lists the security questions from the string array and highlights the index passed in the
 * "index" extra. Tapping a row returns the row's text as "question" and its position as "index"
 * with RESULT_OK, then finishes. Back returns RESULT_OK with no "question" extra, so
 * SecurityQuestionActivity keeps its current state.
 */
package ws.cysano.im.ui.graphical_psw;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;

import app.util.ClickGuard;

import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.StretchListView;

import ui.list.StringArrayAdapter;

import app.resources.ArrayIds;
import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

public class SelectSecurityQuestionActivity extends BaseActivity implements View.OnClickListener {
	public StretchListView questionListView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.activitySelectSecurityQuestion);
		initListView();
		initAdapter();
		setTitleText(getString(StringIds.selectQuestionTitle));
	}
	
	private void initListView() {
		questionListView = (StretchListView) findViewById(ViewIds.questionList);
		findViewById(ViewIds.backButton).setOnClickListener(this);
		// Passing null removes the list's divider lines.
		questionListView.setDivider(null);					// 隐藏分割线
	}

	private void initAdapter() {
		StringArrayAdapter adapter = new StringArrayAdapter(ArrayIds.securityQuestions, this);
		adapter.setSelectedPosition(getIntent().getIntExtra("index", -1));
		questionListView.setAdapter(adapter);
		questionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TextView selected = (TextView) view.findViewById(ViewIds.itemText);
				// The launching intent is reused, so its incoming "index" extra is overwritten
				// with the tapped position.
				Intent intent = getIntent();
				intent.putExtra("question", selected.getText().toString());
				intent.putExtra("index", position);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	@Override
	public void onClick(View v) {
		if(ClickGuard.isFastClick()) {
			return;
		}
		int id = v.getId();
		if (id == ViewIds.backButton) { // 返回
			// An empty intent has no "question" extra, and the caller ignores results without it.
			setResult(RESULT_OK, new Intent());
			finish();
		} 
	}
}
