/*
 * Runs one timed quiz for the category whose id arrives in the "categoryId" intent extra. onCreate
 * opens the database, then applyCategory reads the category JSON and its column 2 flag to set
 * answered, finished and endTime. setupQuestions then builds one AnswerData per answer row, shows
 * them, and starts a countdown when an end time was found. finishQuiz ends the quiz from the Next
 * button once every answer has votes, from the countdown's onFinish, or from a "qaBroadcast" that
 * deactivates this category. It scores the answers, stores the results and category stats, and
 * sends the score when online. Until finished is set, back and Up ask for confirmation before
 * leaving.
 */
package com.rallelin.iirsi.QuetionAnswer;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.AsyncTask.SendQuetionAnswerResultTask;
import com.rallelin.iirsi.QuetionAnswer.adapter.AnswerAdapter;
import com.rallelin.iirsi.Util.AppConstant;
import com.rallelin.iirsi.db.CommonTables;
import com.rallelin.iirsi.model.AnswerData;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionAnswerActivity extends AppCompatActivity implements View.OnClickListener {
	int questionCount;
	/**
	 * Milliseconds from now until endTime, computed once in onCreate before the timer is built.
	 */
	private long remainingTime;
	private CountDownTimer timer;
	private Button nextButton;
	private LinearLayoutManager layoutManager;
	private RecyclerView questionList;
	private ArrayList<AnswerData> answers;
	private AnswerAdapter adapter;
	private final long tickInterval = 1000;
	private boolean timerRunning = false;
	/**
	 * Set when the category was already answered and when showAnsweredState runs; once set, back
	 * and Up leave without asking.
	 */
	public boolean finished = false;
	public boolean answered = false;
	private TextView okButton;
	CommonTables tables;
	private TextView finishLabel;
	private LinearLayout timesUpLayout;
	private BroadcastReceiver qaReceiver;
	private Toolbar toolbar;
	String categoryId;
	int score = 0;
	/**
	 * Epoch milliseconds read from the category JSON; it stays 0 when none applies, and then no
	 * timer is started.
	 */
	long endTime;

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(qaReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter("qaBroadcast");
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		// create the receiver
		qaReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getBooleanExtra("is_custom_deactive", false)) {
					onCategoryExpired(intent.getStringExtra("categoryId"));
				}
			}
		};
		// register it
		registerReceiver(qaReceiver, filter);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppConstant.clearActivityState(this);
		setContentView(R.layout.activity_polls);
		tables = new CommonTables(this);
		categoryId = getIntent().getStringExtra("categoryId");
		try {
			tables.open();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		try {
			AppConstant.setTransparentStatusBar(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		setupToolbar();
		// If no category row is found, applyCategory is skipped, so endTime stays 0 and no
		// countdown runs.
		Cursor cursor = tables.queryCategory(categoryId);
		if (cursor.moveToFirst()) {
			applyCategory(cursor);
		}
		// For example, an endTime 90,000 ms after now gives remainingTime 90000, and the timer's
		// onFinish runs about 90 seconds later.
		remainingTime = endTime - System.currentTimeMillis();

		setupQuestions(endTime);

	}

	private void onCategoryExpired(String categoryId) {
		// Broadcasts about other categories are ignored.
		if (categoryId.equals(this.categoryId)) {
			finishQuiz("Time is up!", true);
		}
	}

	private void applyCategory(Cursor cursor) {
		JSONObject obj = null;
		try {
			obj = new JSONObject(cursor.getString(0));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (obj != null) {
			try {
				// Without the "showCategory" extra, an inactive category shows a toast and closes
				// the activity before any quiz state is set.
				if (!getIntent().hasExtra("showCategory")) {
					if (!obj.getBoolean("is_custom_active")) {
						Toast.makeText(QuestionAnswerActivity.this, "Cannot attend Question as it is Deactivated.", Toast.LENGTH_LONG).show();
						finish();
						return;
					}
				}
				// A column 2 value of 1 marks the category as already answered; both flags are
				// set, so setupQuestions hides Next and shows the answered state.
				if (cursor.getInt(2) == 1) {
					answered = true;
					finished = true;
				} else {
					answered = false;
					// A missing or JSON-null "allow_date_time" counts as false, which leaves
					// endTime at 0.
					boolean allowDateTime = false;
					if (obj.has("allow_date_time")) {
						allowDateTime = obj.isNull("allow_date_time") ? false : obj.getBoolean("allow_date_time");
					}
					// If either custom flag is true, the end time comes from "deactivation_time",
					// used only when the category is not deactivated. If neither flag is true, it
					// comes from "end_time". Both are string values parsed to long, and a parse or
					// key error is caught with endTime left unchanged.
					if (obj.getBoolean("is_custom_active") || obj.getBoolean("is_custom_deactive")) {
						if (!obj.getBoolean("is_custom_deactive") && allowDateTime && obj.has("deactivation_time")) {
							endTime = Long.valueOf(obj.getString("deactivation_time"));
							Log.d("End Time Activity", endTime + "");

						}
					} else {
						if (allowDateTime && obj.has("end_time")) {
							endTime = Long.valueOf(obj.getString("end_time"));
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed here; any other key returns false, so this method leaves it
		// unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!finished) {
				confirmExit();
			} else {
				finish();
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				if(!finished) {
					confirmExit();
				}
				else{
					finish();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void setupQuestions(long endTime) {
		// btns init
		nextButton = (Button) findViewById(R.id.btnNext);
		okButton = (TextView) findViewById(R.id.btnOk);
		finishLabel = (TextView) findViewById(R.id.txtFinishLabel);
		timesUpLayout = (LinearLayout) findViewById(R.id.timesUpLayout);
		// recycler init
		questionList = (RecyclerView) findViewById(R.id.recyclerQue);
		answers = new ArrayList<>();
		layoutManager = new LinearLayoutManager(this);
		questionList.setLayoutManager(layoutManager);
		// create answer candidates
		Cursor candidates = tables.queryAnswers(categoryId);
		Cursor category = tables.queryCategoryDetails(categoryId);
		AnswerData answerRow = null;
		int showScore = 0;
		int allowScore = 0;
		if (candidates.moveToFirst()) {
			// questionCount is the number of answer rows. showScore and allowScore come from
			// columns 2 and 3 of the category row, are the same for every answer, and stay 0 when
			// that row is missing.
			questionCount = candidates.getCount();
			if (category.moveToFirst()) {
				showScore = category.getInt(2);
				allowScore = category.getInt(3);
			}
			do {
				answerRow = new AnswerData(
						candidates.getString(0),
						candidates.getInt(3),
						candidates.getString(4),
						candidates.getString(2),
						candidates.getString(1),
						candidates.getInt(6),
						candidates.getInt(5),
						showScore,
						allowScore
				);
				answers.add(answerRow);

			} while (candidates.moveToNext());
			adapter = new AnswerAdapter(answers, this,
					answered);
			questionList.setAdapter(adapter);
			if (finished) {
				nextButton.setVisibility(View.GONE);
				showAnsweredState();
			} else {
				nextButton.setVisibility(View.VISIBLE);
			}
		}
		// The countdown starts only when applyCategory found an end time. timerRunning is false on
		// this first call, so the start branch runs.
		if (endTime != 0) {

			Log.d("timeVotingPadEnd", String.valueOf(endTime));
			Log.d("timeVotingPad", String.valueOf(remainingTime));
			timer = new MyCountDownTimer(remainingTime, tickInterval);
			if (!timerRunning) {

				timer.start();
				timerRunning = true;
			} else {
				timer.cancel();
				timerRunning = false;
			}
		}
		// listeners
		okButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
	}

	private void setupToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setTitle(AppConstant.boldText("Questions", this));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}
	}

	/**
	 * Each answer is judged by its answer order against its votes: an order of 0 stores result "1"
	 * with score 0, a matching order stores "1" with score 1, and any other value stores "0". For
	 * example, orders 2, 0, 1 with votes 2, 3, 2 give scores 1, 0, 0, a total of 1, and the label
	 * "Better luck next time", because the last answer judged sets the label.
	 */
	public void finishQuiz(String title, boolean isExpired) {
		try {
			if (timer != null) timer.cancel();
			// recount from scratch so a repeated call does not add the score twice
			score = 0;
			for (int i = 0; i < answers.size(); i++) {
				Log.d("QuestionAnswerActivity", "answerList.get(i).getTrue_ans():" + answers.get(i).getAnswerOrder());
				if (answers.get(i).getAnswerOrder() == 0) {
					tables.updateAnswerResult(answers.get(i).getAnswerCode(), answers.get(i).getVotes() + "", "1");
					answers.get(i).setScore(0);
					finishLabel.setText("Thank You.");
				} else {
					if ((answers.get(i).getAnswerOrder() == answers.get(i).getVotes())) {
						tables.updateAnswerResult(answers.get(i).getAnswerCode(), answers.get(i).getVotes() + "", "1");
						answers.get(i).setScore(1);
						finishLabel.setText("Great!");
					} else {
						tables.updateAnswerResult(answers.get(i).getAnswerCode(), answers.get(i).getVotes() + "", "0");
						answers.get(i).setScore(0);
						finishLabel.setText("Better luck next time");
					}
				}
			}
			// The total counts only the answers given score 1 in the loop above.
			for (int i = 0; i < answers.size(); i++) {
				if (answers.get(i).getScore() == 1) {
					score++;
				}
			}
			showAnsweredState();
			nextButton.setEnabled(false);
			nextButton.setVisibility(View.GONE);
			// updating data
			tables.updateCategoryStats(categoryId, score, 1, 0);
			// send the result when online
			if (AppConstant.isNetworkConnected(this)) {
				SendQuetionAnswerResultTask sendQuetionAnswerResultTask = new SendQuetionAnswerResultTask(score, this, categoryId);
				sendQuetionAnswerResultTask.execute();
			}
			timesUpLayout.setVisibility(View.VISIBLE);
			// An expired quiz replaces whichever label the scoring loop left.
			if (isExpired) {
				finishLabel.setText("Time's Up !!!");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnOk) {
			finish();
		} else if (v.getId() == R.id.btnNext) {
			// One answer with 0 votes is enough to show the warning instead of finishing.
			boolean allAnswered = true;
			for (int i = 0; i < answers.size(); i++) {
				if (answers.get(i).getVotes() == 0) {
					allAnswered = false;
				}
			}
			if (allAnswered) {
				finishQuiz("Answered all the questions successfully.", false);
			} else {
				showAnswerWarning();
			}
		}
	}

	private void showAnsweredState() {
		// Setting finished here lets back and Up exit without the confirmation dialog; the adapter
		// is then told to redraw.
		finished = true;
		adapter.notifyDataSetChanged();
	}

	private void showAnswerWarning() {

		new AlertDialog.Builder(this)
				.setTitle("Message")
				.setCancelable(false)
				.setMessage("Please answer the question(s).")
				.setPositiveButton(
						"OK",
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
							                    int which) {
								dialog.dismiss();
							}
						}).setCancelable(true)
				.show();
	}

	private void confirmExit() {
		new AlertDialog.Builder(this)
				.setTitle("Message")
				.setCancelable(false)
				.setMessage(
						"Are you sure you want to exit? Data won't be saved.")
				.setPositiveButton(
						"OK",
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
							                    int which) {
								// Cancelling first stops onFinish from calling finishQuiz after
								// the user has chosen to leave.
								if (timer != null) timer.cancel();
								QuestionAnswerActivity.this.finish();

								dialog.dismiss();
							}
						})
				.setNegativeButton(
						"Cancel",
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
							                    int which) {
								dialog.dismiss();
							}
						}).setCancelable(true)
				.show();

	}

	/**
	 * Counts down remainingTime in one-second ticks; onTick does nothing, so only onFinish has an
	 * effect.
	 */
	public class MyCountDownTimer extends CountDownTimer {

		public MyCountDownTimer(long startTime, long interval) {
			super(startTime, interval);
		}

		@Override
		public void onFinish() {
			// finishQuiz and a confirmed exit cancel the timer, so this fires only while the quiz
			// is still open.
			nextButton.setClickable(false);
			nextButton.setText("Time Up");
			finishQuiz("Time is up!", true);
		}

		@Override
		public void onTick(long millisUntilFinished) {


		}
	}


}
