/*
 * Base screen for one challenge question. A subclass supplies the index, texts and answers in
 * setupLayout, usually through loadAnswers, and onCreateView renders them in a list sized to its
 * content. Tapping an answer records in ChallengeManager whether it was correct and opens a popup
 * naming the right letter. The popup's button asks ChallengeNavigator for the next question
 * screen, or, after question 5, for the win or lose screen chosen by the total score. The popup of
 * question 5 also offers a video download that may autoplay when it finishes.
 */
package com.cysario.smartactive.ui.challenge2;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cysario.smartactive.BMAApplication;
import com.cysario.smartactive.MainActivity;
import com.cysario.smartactive.R;
import com.cysario.smartactive.helpers.FontManager;
import com.cysario.smartactive.ui.challenge.ChallengeDidWinFragment;
import com.cysario.smartactive.ui.challenge.ChallengeQuestion2Fragment;
import com.cysario.smartactive.ui.challenge.ChallengeQuestion3Fragment;
import com.cysario.smartactive.ui.challenge.ChallengeQuestion4Fragment;
import com.cysario.smartactive.ui.challenge.ChallengeQuestion5Fragment;
import com.cysario.smartactive.ui.challenge.ChallengeQuestion1Fragment;
import com.cysario.smartactive.ui.challenge.DidNotWinFragment;
import com.cysario.smartactive.video.DownloadListener;
import com.cysario.smartactive.video.VideoManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

public abstract class ChallengeQuestionFragment extends Fragment {

	/**
	 * 1-based position of the question. It selects the score slot, the header number and the next
	 * screen (index plus one).
	 */
	protected int questionIndex;
	protected String questionText;
	protected String answerText;
	protected String wrongAnswerText;
	protected boolean showImage = false;
	/**
	 * Shared by reference with the list adapter, so a tapped row index maps to the same Answer
	 * here.
	 */
	protected ArrayList<Answer> answers = new ArrayList<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_challenge_question, container, false);

		FontManager.getInstance().applyFonts(getActivity(), (LinearLayout) rootView.findViewById(R.id.llQuestion));
		// Runs before the header and question text are read, so the subclass must set the index,
		// texts and answers inside setupLayout.
		setupLayout(getActivity(), rootView);

		((TextView) rootView.findViewById(R.id.txtQuestionHeader)).setText(String.format(getActivity().getResources().getString(R.string.challenge_questionum), getQuestionIndex()));
		((TextView) rootView.findViewById(R.id.txtQuestionQuestion)).setText(getQuestionText());

		AnswerAdapter answerAdapter = new AnswerAdapter();
		answerAdapter.setAnswers(answers);

		ListView lv = ((ListView) rootView.findViewById(R.id.lstQuestion));
		lv.setAdapter(answerAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> adapterView, View v, int index, long l) {

				// Picking again overwrites the score for this question, so only the last choice
				// counts.
				final Answer selected = answers.get(index);
				ChallengeManager.getInstance().setScore(getQuestionIndex(), selected.correct);
				showAnswerPopup(selected);
			}
		});

		return rootView;
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);

		ListView lv = ((ListView) v.findViewById(R.id.lstQuestion));
		// Runs once the view exists, when the list already has its adapter and its rows can be
		// measured.
		fitListHeight(lv);

	}


	protected abstract void setupLayout(Context context, View parent);

	/**
	 * loads the answers as defined on string arrays correctly based on the index of the correctAnswer
	 */
	protected void loadAnswers(int arrayResId, int correctAnswer) {

		// correctAnswer is an index into the resource array before shuffling. For example, with
		// four strings and correctAnswer 2, the third string is marked correct and keeps that flag
		// wherever the shuffle moves it.
		final String[] answerStrings = getActivity().getResources().getStringArray(arrayResId);
		answers.ensureCapacity(answerStrings.length);
		for(int i = 0; i < answerStrings.length; i++) {
			addAnswer(answerStrings[i], i == correctAnswer);
		}

		//randomize the answers
		final Random rnd = new Random();
		// The comparator returns a random sign on each comparison, so the order changes between
		// views. The flag, not the position, identifies the correct answer.
		Collections.sort(answers, new Comparator<Answer>() {
			@Override
			public int compare(Answer a, Answer b) {
				return rnd.nextBoolean() ? 1 : -1;
			}
		});

		// assign letters in the new order
		assignLetters();
	}

	protected void assignLetters() {
		//assign letters
		for(int i = 0; i < answers.size(); i++) {
			// 65 is the code of 'A', so positions 0, 1 and 2 become A, B and C.
			answers.get(i).letter = (char) (65 + i);
		}
	}

	public void addAnswer(String text, boolean isCorrect) {
		Answer answer = new Answer();
		// Provisional letter taken from the current list size; loadAnswers replaces it after
		// shuffling.
		answer.letter = (char) (65 + answers.size());
		answer.correct = isCorrect;
		answer.text = text;

		answers.add(answer);
	}

	protected void showInlineFragment(View v, Fragment fragment) {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.animator.fade_in, R.animator.fade_out);
		// Replaces whatever sits in the inline container, and only then makes the container
		// visible.
		transaction.replace(R.id.flInlineChallengeFragment, fragment);
		transaction.commit();

		v.findViewById(R.id.flInlineChallengeFragment).setVisibility(View.VISIBLE);
	}

	protected void showPicture(View v, int picture) {
		try {
			ImageView picFrame = (ImageView) v.findViewById(R.id.imgQuizPicture);
			// The map picture is cropped to fill the frame; other pictures keep the view's scale
			// type.
			if(picture == R.drawable.map) {
				picFrame.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			picFrame.setImageDrawable(v.getResources().getDrawable(picture));
			picFrame.setVisibility(View.VISIBLE);
		} catch (OutOfMemoryError | Resources.NotFoundException e) {
			v.findViewById(R.id.imgQuizPicture).setVisibility(View.GONE);
			Log.d("QUIZ", "Out of memory! no picy!");
		}
	}

	protected void showAnswerPopup(final Answer answer) {

		// Found by its flag, so the popup shows the letter the correct answer received after
		// shuffling.
		final Answer correct = getCorrectAnswer();
		final Activity activity = getActivity();
		final Resources resources = activity.getResources();
		final View popupView = View.inflate(activity, R.layout.popup_answer, null);

		final Dialog dialog = new Dialog(activity, R.style.Theme_BorderlessDialog);
		FontManager.getInstance().applyFonts(activity, (LinearLayout) popupView.findViewById(R.id.llAnswerPopupInner));

		String answerGoodWrong = answer.correct ? resources.getString(R.string.challenge_answer_good) : resources.getString(R.string.challenge_answer_wrong);

		((TextView) popupView.findViewById(R.id.txtAnswerGoodWrong)).setText(answerGoodWrong);
		((TextView) popupView.findViewById(R.id.txtAnswerGood)).setText(String.format(resources.getString(R.string.challenge_answer_right), correct.letter));
		((TextView) popupView.findViewById(R.id.txtAnswerText)).setText(answer.correct ? getAnswerText() : getWrongAnswerText());

		// Only subclasses that call setShowImage(true) reveal the extra picture in the popup.
		if(showImage)
			popupView.findViewById(R.id.imgQuestion4a).setVisibility(View.VISIBLE);

		//configure the button
		final Button button = (Button) popupView.findViewById(R.id.btnContinueChallenge);
		// The continue label shows the next question number, for example 3 on question 2; question
		// 5 overrides it below.
		button.setText(String.format(resources.getString(R.string.challenge_answer_continue), getQuestionIndex() + 1));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				ChallengeNavigator.getInstance().navigateTo(getNextFragment(), null);
			}
		});

		//final question: video download link and final button text
		if(getQuestionIndex() == 5) {
			final LinearLayout downloadLayout = (LinearLayout) popupView.findViewById(R.id.llChallengeDownloadingVideo);
			final ImageView startButton = ((ImageView) popupView.findViewById(R.id.imgStartVideoChallenge));

			startButton.setVisibility(View.VISIBLE);
			startButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startVideoDownload(downloadLayout, startButton);
				}
			});

			// The score already includes this answer, set before the popup opened, so the final
			// label matches the screen getNextFragment will pick.
			if (ChallengeManager.getInstance().isPassingScore()) {
				button.setText(resources.getString(R.string.challenge_btn_final_challenge));
			} else {
				button.setText(resources.getString(R.string.challenge_btn_final_done));
			}
		}

		dialog.setContentView(popupView);
		dialog.show();
	}

	private void startVideoDownload(final LinearLayout downloadLayout, final ImageView startButton) {
		final ProgressBar bar = (ProgressBar) downloadLayout.findViewById(R.id.pgChallengeVidDownload);

		bar.setMax(100);
		bar.setProgress(0);

		// Passes the application context to the video manager. The listener swaps the start button
		// for the progress row when the download starts and swaps them back on completion,
		// whatever the result.
		VideoManager.getInstance().withContext(getActivity().getApplicationContext())
			.requestVideo("Healthy_sitting_in_one_minute", new DownloadListener() {
				@Override
				public void onStart(String fileName) {
					if(startButton != null) {
						startButton.setVisibility(View.GONE);
					}
					if(downloadLayout != null) {
						downloadLayout.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onProgress(int progress) {
					if(bar != null) {
						bar.setProgress(progress);
					}
				}

				@Override
				public void onComplete(boolean success, String fileName) {
					if(downloadLayout != null) {
						downloadLayout.setVisibility(View.GONE);
					}
					if(startButton != null) {
						startButton.setVisibility(View.VISIBLE);
					}

					if(success) {
						MainActivity act = BMAApplication.mainActivityRef.get();
						if(act != null) {
							Fragment frg = act.getCurrentFragment();
							// Autoplay happens only when the string form of the main activity's
							// current fragment contains InstructionsFragment; otherwise the code
							// only logs.
							if(frg != null && frg.toString().contains("InstructionsFragment")) {
								VideoManager.getInstance().playVideo(fileName);
							} else {
								Log.d("VIDEO", "Not in videofragment, aborting autoplay");
							}
						}
					}
				}
			});
	}

	private Fragment getNextFragment() {
		Fragment fragment = null;
		// Cases 1 to 5 give the question screens. Case 6, reached from question 5, gives the win
		// screen at a score of 80 or more (for example four correct) and the lose screen below
		// that. Any other index yields null.
		switch (getQuestionIndex() + 1) {
			case 1: fragment = new ChallengeQuestion1Fragment(); break;
			case 2: fragment = new ChallengeQuestion2Fragment(); break;
			case 3: fragment = new ChallengeQuestion3Fragment(); break;
			case 4: fragment = new ChallengeQuestion4Fragment(); break;
			case 5: fragment = new ChallengeQuestion5Fragment(); break;
			case 6:
				if(ChallengeManager.getInstance().isPassingScore()) {
					fragment = new ChallengeDidWinFragment();
				}
				else {
					fragment = new DidNotWinFragment();
				}
				break;
		}

		return fragment;
	}

	public Answer getCorrectAnswer() {

		// Returns the first answer flagged correct, or null when none is.
		for(int i = 0; i < answers.size(); i++) {
			if(answers.get(i).correct)
				return answers.get(i);
		}

		return null;
	}

	public String getQuestionText() {
		return questionText;
	}

	public void setQuestionText(String questionText) {
		this.questionText = questionText;
	}

	public int getQuestionIndex() {
		return questionIndex;
	}

	public void setQuestionIndex(int questionIndex) {
		this.questionIndex = questionIndex;
	}

	public void setShowImage(boolean showImage) {
		this.showImage = showImage;
	}

	public String getAnswerText() {
		return answerText;
	}

	public void setAnswerText(String answerText) {
		this.answerText = answerText;
	}

	public String getWrongAnswerText() {
		// An unset or empty wrong-answer text falls back to the normal answer text.
		return this.wrongAnswerText == null || this.wrongAnswerText.isEmpty() ? getAnswerText() : this.wrongAnswerText;
	}

	public void setWrongAnswerText(String wrongAnswerText) {
		this.wrongAnswerText = wrongAnswerText;
	}

	/**
	 * iterates through items simulated to handle text wrapping.
	 */
	public static boolean fitListHeight(ListView listView) {
		// get listview height
		int totalHeight = 0;
		// Without an adapter nothing is measured and false is returned.
		ListAdapter adapter = listView.getAdapter();
		if(adapter != null) {
			int size = adapter.getCount();

			for(int i = 0; i < size; i++) {
				// Passing null as the recycled view makes the adapter inflate a new row for each
				// answer.
				View listItem = adapter.getView(i, null, listView);

				//add extra height by 90 px for each 50 characters on extra lines for wrapping
				TextView text = (TextView) listItem.findViewById(R.id.txtAnswerText);
				if(text != null) {
					// Integer division adds 90 px per whole 50 characters: a 120-character answer
					// adds 2 × 90 = 180 px, and a 49-character one adds nothing.
					totalHeight += text.getText().length() / 50 * 90;
				}

				// Measuring with 0, 0 gives unspecified width and height, so the row reports its
				// unconstrained natural height.
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();
			}

			int dividerHeight = listView.getDividerHeight() * (size - 1);

			// Change Height of ListView
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			// Top padding is added twice, so the bottom padding is taken to equal it.
			params.height = totalHeight + dividerHeight + (listView.getPaddingTop() * 2);

			listView.setLayoutParams(params);
			listView.requestLayout();

			return true;
		} else {
			return false;

		}

	}

	public class Answer {
		/**
		 * Letter shown in the row, A onward in list order.
		 */
		Character letter;
		String text;
		boolean correct;
	}


	/**
	 * Displays the shared answer list. getItem and getItemId carry no data, so clicks are resolved
	 * by position through the fragment's list.
	 */
	public class AnswerAdapter extends BaseAdapter {

		protected ArrayList<Answer> answers;

		public void setAnswers(ArrayList<Answer> answers) {
			this.answers = answers;
		}

		@Override
		public int getCount() {
			return answers.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			//inflate a new row when none is recycled
			if(convertView == null) {
				// A recycled row is reused as is, so fonts are applied only once, when the row is
				// inflated.
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				convertView = inflater.inflate(R.layout.listitem_question_answer, null);

				FontManager.getInstance().applyFonts(getActivity(), (LinearLayout) convertView.findViewById(R.id.llAnswer));
			}

			Answer answer = answers.get(position);

			if(answer != null) {
				((TextView) convertView.findViewById(R.id.txtAnswerText)).setText(answer.text);
				((TextView) convertView.findViewById(R.id.txtAnswerIndex)).setText(answer.letter.toString());

			}

			return convertView;
		}
	}

}
