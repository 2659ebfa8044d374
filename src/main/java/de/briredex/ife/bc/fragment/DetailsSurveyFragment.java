/*
 * Shows one survey as a step-by-step questionnaire inside a fragment. When no survey is loaded,
 * onResume downloads a SurveyModel with Volley and shows a welcome text and a start button. It
 * then walks surveyModel.currentQuestion through the questions, which can be radio, checkbox or
 * free text. Each answer is checked, sent through EventManager, and the index moves on. That index
 * drives both setupNextQuestion and the inner adapter, and it is saved per flight session through
 * Json.SURVEY, so a reopened survey resumes or shows an already-answered notice. A thank-you text
 * ends the survey, and the exiter runnable closes the screen 3000 ms later.
 */
package de.briredex.ife.bc.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.activity.AbstractBase;
import de.briredex.ife.bc.adapter.AbstractAdapter;
import de.briredex.ife.bc.enums.EnumSurveyAnswerType;
import de.briredex.ife.bc.fragment.dialog.SurveyCancelDialog;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.helper.Json;
import de.briredex.ife.bc.helper.UIUtils;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.EventManager;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.AnswerModel;
import de.briredex.ife.bc.model.QuestionModel;
import de.briredex.ife.bc.model.SurveyModel;
import de.briredex.ife.bc.network.SurveyRequest;

@SuppressLint("ClickableViewAccessibility")
public class DetailsSurveyFragment extends BaseFragment implements
		OnItemClickListener, OnClickListener {

	/**
	 * Serves as the log tag and also as the Volley request tag, so cancelAll(TAG) in
	 * makeSurveyRequest drops any earlier survey download still queued.
	 */
	public static final String TAG = "DetailsSurveyFragment";

	private Button surveyButton;
	private Button questionNext;
	private Button skipButton;
	/**
	 * Runs the exiter runnable 3000 ms after a survey finishes or fails to load; onPause removes
	 * pending runs.
	 */
	private Handler handler = new Handler();

	private TextView surveyTitle;
	private TextView surveyWelcome;
	private TextView question;
	private TextView answerHint;
	private TextView questionNumber;
	private FrameLayout questionFrame;

	private ListView answers;

	/**
	 * Set true only after a successful download; onResume downloads again while it is false, and
	 * onBackPressed resets it.
	 */
	private boolean isContentLoaded;
	private ImageView questionCancel;
	private EditText surveyAnswerTextField;
	/**
	 * Key in the fragment's arguments bundle that keeps an unsent text-field answer across pause
	 * and view destruction; every access needs getArguments() to be non-null.
	 */
	private static final String KEY_TEXT_ANSWER = "key.text.answer";
	private LinearLayout questionSubframe;

	private SurveyModel surveyModel;

	private DetailsSurveyFragmentAdapter adapter;

	/**
	 * Becomes true when the start button is pressed; while true, onBackPressed and
	 * onOptionsItemSelected return false.
	 */
	public boolean isSurveyStarted;
	private boolean isSurveyFinished;
	/**
	 * Question index read from Json.SURVEY for this survey and flight session; a value equal to or
	 * above the question count marks the survey as answered.
	 */
	private int storedQuestionNumber = 0;
	
	/**
	 * Sent as the answer payload when a question is skipped.
	 */
	private static final String SKIPPED = "SKIPPED";

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		L.i(TAG, "onDestroyView - putting text: surveyAnswerTextField.getText().toString()");
		// Saves the text field's content so setupNextQuestion can restore it when the view is
		// rebuilt.
		getArguments().putString(KEY_TEXT_ANSWER,
				surveyAnswerTextField.getText().toString());//keep text edit field answers
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		L.i(TAG, "onDestroyView");
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.survey, container, false);

		surveyAnswerTextField = (EditText) view
				.findViewById(R.id.survey_answer_textfield);
		// Multi-line raw input lets long free-text answers wrap instead of being forced onto one
		// line.
		surveyAnswerTextField.setSingleLine(false);
		surveyAnswerTextField.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		surveyAnswerTextField.setPadding(10, 10, 10, 10);
		surveyAnswerTextField.setBackgroundResource(R.drawable.edittext_borders);
		
		questionSubframe = (LinearLayout) view.findViewById(R.id.survey_question_subframe);

		// The subframe background uses a themed color with a resource fallback, with rounded
		// corners when the should_have_rounds flag is set.
		UIUtils.setBackground(questionSubframe, ThemeManager.getBackgroundFromColor(
				this.getActivity(),
				ThemeManager.getColor(this.getResources(),
						"shop.payment.background.color",
						R.color.color_shop_payment_background), this
						.getResources()
						.getBoolean(R.bool.should_have_rounds)));

		surveyTitle = (TextView) view.findViewById(R.id.survey_title);
		surveyTitle.setText(getDataModel().getTitle());
		answers = (ListView) view.findViewById(R.id.survey_answer_list);
		// A zero divider height means setListViewHeightBasedOnChildren adds nothing for dividers
		// when it sums row heights.
		answers.setDividerHeight(0);
		answers.setDivider(null);
		surveyWelcome = (TextView) view.findViewById(R.id.survey_welcome);
		surveyButton = (Button) view.findViewById(R.id.survey_button);
		questionCancel = (ImageView) view.findViewById(R.id.survey_cancel_button);
		ThemeManager.setImageViewDrawable(getResources(), questionCancel, "close_survey", R.drawable.theme_close_survey);
		questionCancel.setOnClickListener(this);
		questionNext = (Button) view.findViewById(R.id.survey_next_button);
		questionNext.setOnClickListener(this);
		skipButton = (Button) view.findViewById(R.id.survey_skip_button);
		ThemeManager.setBackground(this.getResources(), skipButton,
				"button_trailer.9", R.drawable.theme_button_trailer);

		int textColor = ThemeManager.getColor(getResources(),
				"color.base.dark.text", R.color.color_base_dark_text);

		surveyTitle.setTextColor(textColor);
		surveyWelcome.setTextColor(textColor);
		skipButton.setTextColor(textColor);
		skipButton.setText(Helper.getLanguageResource(this.getActivity()
				.getApplicationContext(), R.string.survey_button_skip,
				"survey.button.skip"));
		skipButton.setOnClickListener(this);
		ThemeManager.setBackground(this.getResources(), surveyButton,
				"button.9", R.drawable.theme_button);
		surveyButton.setTextColor(ThemeManager.getColor(getResources(),
				"color.button.text", R.color.color_button_text));
		ThemeManager.setBackground(this.getResources(), questionNext,
				"button.9", R.drawable.theme_button);
		questionNext.setTextColor(ThemeManager.getColor(getResources(),
				"color.button.text", R.color.color_button_text));
		surveyButton.setText(Helper.getLanguageResource(this.getActivity()
				.getApplicationContext(), R.string.survey_button_start,
				"survey.button.start"));
		questionNext.setText(Helper.getLanguageResource(this.getActivity()
				.getApplicationContext(), R.string.survey_button_next,
				"survey.button.next"));
		questionFrame = (FrameLayout) view.findViewById(R.id.survey_question_frame);
		// Returning false leaves the touch unconsumed, so the click listener below still receives
		// it.
		questionFrame.setOnTouchListener(new OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) 
		    {return false;}});

		// Giving the frame a click listener makes it clickable, so taps on empty parts of the
		// question frame are consumed here and do not reach views underneath.
		questionFrame.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				//do nothing on click PA
				L.d("PA handle click event");
			}
		});

		question = (TextView) view.findViewById(R.id.survey_question);
		question.setTextColor(ThemeManager.getColor(getResources(),
				"shop.payment.text.color", R.color.color_shop_payment_text));
		answerHint = (TextView) view.findViewById(R.id.survey_answer_hint);
		questionNumber = (TextView) view
				.findViewById(R.id.survey_question_number);
		// Lets question text longer than the TextView scroll inside it.
		question.setMovementMethod(new ScrollingMovementMethod());

		return view;
	}

	// returns true if the current survey has already been answered
	protected boolean isSurveyAlreadyAnsweredDuringCurrentFlightSession() {
		// Example with 5 questions: a stored index of 5 returns true, and a stored index of 3
		// returns false. surveyModel must not be null here.
		L.i(TAG,"isSurveyAlreadyAnsweredDuringCurrentFlightSession");
		return (this.storedQuestionNumber >= surveyModel.questions.size());
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id: start, next, cancel or skip.
		if (v.getId() == R.id.survey_button) {
			// The guard stops repeated taps on start from resetting a survey that is already
			// running.
			if (!isSurveyStarted) {
				isSurveyStarted = true;
				setupNextQuestion();
				questionFrame.setVisibility(View.VISIBLE);
			}
		} else if (v.getId() == R.id.survey_next_button) {

			// Next is disabled while the answer is processed and is enabled again at the end,
			// unless the survey has just finished and the method returned early.
			v.setEnabled(false);
			v.setClickable(false);

			// Radio and checkbox answers are sent as a comma-joined list of selected answer Ids.
			// For example, selecting Ids 4 and 7 builds "4,7,", which becomes "4,7" once the
			// trailing comma is trimmed.
			if (surveyModel.questions.get(surveyModel.currentQuestion).answerType == EnumSurveyAnswerType.RADIO
					|| surveyModel.questions.get(surveyModel.currentQuestion).answerType == EnumSurveyAnswerType.CHECKBOX) {
				int selected = 0;
				String surveyAnswerId = "";
				for (int i = 0; i < surveyModel.questions.get(
						surveyModel.currentQuestion).answers.size(); i++) {
					if (surveyModel.questions.get(surveyModel.currentQuestion).answers
							.get(i).isSelected) {
						selected++;
						surveyAnswerId = surveyAnswerId
								+ surveyModel.questions.get(
										surveyModel.currentQuestion).answers
										.get(i).Id + ",";
					}
				}
				// For RADIO, onItemClick keeps at most one answer selected, so only "none
				// selected" can fail. For CHECKBOX, the check applies only when checkAtLeast is
				// above 0; with checkAtLeast 0 an empty selection passes and "" is sent.
				boolean showErrorAlert = false;
				if (surveyModel.questions.get(surveyModel.currentQuestion).answerType
						.equals(EnumSurveyAnswerType.RADIO)) {
					// RADIO: exactly one answer needs to be checked
					if (selected < 1) {
						showErrorAlert = true;
					}
				} else if (surveyModel.questions.get(surveyModel.currentQuestion).answerType
						.equals(EnumSurveyAnswerType.CHECKBOX)) {
					// check if a minimum number of checkboxes has to be checked
					if (surveyModel.questions.get(surveyModel.currentQuestion).checkAtLeast > 0) {
						// check if user reached the minimum
						if (selected < surveyModel.questions
								.get(surveyModel.currentQuestion).checkAtLeast) {
							showErrorAlert = true;
						}
					}
				}
				// The error text reuses the hint that setupNextQuestion set for this question's
				// type and minimum.
				if (showErrorAlert) {
					AbstractBase activity = (AbstractBase) getActivity();
					if (activity != null) {
						// The index is not advanced on error, so the same question stays on
						// screen.
						activity.showSurveyErrorDialog(answerHint.getText()
								.toString());
					} else {
						L.w(TAG,
								"activity null, can't show error alert");
					}
				} else {
					// A check with no selection leaves surveyAnswerId empty, so this trim only
					// runs when at least one Id was added.
					if (surveyAnswerId.endsWith(",")) {
						surveyAnswerId = surveyAnswerId.substring(0,
								surveyAnswerId.length() - 1);
					}
					// The answer is sent before the increment because the question Id is read at
					// the current index.
					EventManager.I
							.eventRegisterSurveyQuestionRespondOnServer(
									surveyModel.Id,
									surveyModel.questions
											.get(surveyModel.currentQuestion).Id,
									surveyAnswerId);

					// After the last question, setupNextQuestion does nothing because the index
					// equals the size, and the completion check below shows the thank-you text.
					surveyModel.currentQuestion++;
					setupNextQuestion();
				}
			} else if (surveyModel.questions.get(surveyModel.currentQuestion).answerType == EnumSurveyAnswerType.TEXTFIELD) {
				// Hides the soft keyboard before validating the text answer;
				// hideSoftInputFromWindow needs the focused view's window token, hence the null
				// check.
				InputMethodManager imm = (InputMethodManager) this
						.getActivity().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) 
				{	//only close keyboard if a view is focused
					if (this.getActivity().getCurrentFocus() != null) {
						imm.hideSoftInputFromWindow(this.getActivity()
								.getCurrentFocus().getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
				// The emptiness check runs on the filtered string, so input that the filter
				// reduces to nothing counts as empty.
				String finalInputFromTextView = Helper
						.filterStringForLowAscii(surveyAnswerTextField.getText()
								.toString());
				
				if (finalInputFromTextView.length() == 0) {
					AbstractBase activity = (AbstractBase) this.getActivity();
					if (activity != null) {
						String errorMsg = Helper.getLanguageResource(
								this.getActivity().getApplicationContext(),
								R.string.survey_alert_empty,
								"survey.alert.empty");
						activity.showSurveyErrorDialog(errorMsg);
					} else {
						L.w(TAG,
								"activity null, can't show error alert");
					}
				} else {
					//remove stored text answers
					this.getArguments().putString(KEY_TEXT_ANSWER, "");
					// The stored copy is cleared first, so that setupNextQuestion's restore step
					// for a later text question starts from an empty string.
					surveyAnswerTextField.setText("");
					EventManager.I
							.eventRegisterSurveyQuestionRespondOnServer(
									surveyModel.Id,
									surveyModel.questions
											.get(surveyModel.currentQuestion).Id,
									finalInputFromTextView);
					
					surveyModel.currentQuestion++;
					setupNextQuestion();
				}
			}

			// Show thank you message, after finishing the last question
			if (surveyModel.currentQuestion >= surveyModel.questions.size()) {
				// Reached once the index passes the last question. It returns before Next is
				// re-enabled, so the button stays disabled while the exiter is pending. When
				// validation fails the index is unchanged and this block is skipped.
				L.i("Survey shows thank you message");
				showThankYouMessage();
				handler.postDelayed(exiter, 3000);
				this.isSurveyFinished = true;
				return;
			}

			// Re-enables Next for the following question once the current answer has been handled.
			v.setEnabled(true);
			v.setClickable(true);
		} else if (v.getId() == R.id.survey_cancel_button) {
			// The user's choice comes back through onDialogPositiveClick or onDialogNegativeClick.
			showCancelDialog();
		} else if (v.getId() == R.id.survey_skip_button) {
			skipQuestion();
		}
	}

	/**
	 * Casts the hosting activity to AbstractBase, so the fragment must be hosted by an activity of
	 * that type.
	 */
	private void showCancelDialog() {
		AbstractBase activity = (AbstractBase) getActivity();
		activity.showSurveyCancelDialog();
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		// Handle Cancel Survey Dialog
		if ((dialog instanceof SurveyCancelDialog)) {
			// Only a SurveyCancelDialog gets here. Progress is written before surveyModel is
			// nulled, because writeDownLastQuestion does nothing with a null model.
			questionFrame.setVisibility(View.GONE);
			// store the question the user has reached
			writeDownLastQuestion();
			surveyModel = null;
			isSurveyStarted = false;
			this.getActivity().onBackPressed();
		}
	}

	/**
	 * A negative answer on the cancel dialog leaves the survey running at its current question.
	 */
	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
	}

	/**
	 * Skipping sends the SKIPPED marker for the current question with no validation, then advances
	 * the same way Next does.
	 */
	private void skipQuestion() {
		EventManager.I.eventRegisterSurveyQuestionRespondOnServer(
				surveyModel.Id,
				surveyModel.questions.get(surveyModel.currentQuestion).Id,
				this.SKIPPED);

		// Unlike the Next path, finishing through a skip also clears isSurveyStarted.
		surveyModel.currentQuestion++;
		//remove stored text answers
		this.getArguments().putString(KEY_TEXT_ANSWER, "");
		surveyAnswerTextField.setText("");

		// When the skipped question was the last one, the thank-you text is shown and the exiter
		// runs after 3000 ms instead of a next question being set up.
		if (surveyModel.currentQuestion >= surveyModel.questions.size()) {
			showThankYouMessage();
			handler.postDelayed(exiter, 3000);
			this.isSurveyFinished = true;
			this.isSurveyStarted = false;
		} else {
			setupNextQuestion();
		}
	}

	/**
	 * Needs a non-null surveyModel, since the thank-you text is looked up with the key "ThankYou".
	 */
	protected void showThankYouMessage() {
		answerHint.setVisibility(View.GONE);
		answers.setVisibility(View.GONE);
		answers.setOnItemClickListener(null);

		if (questionSubframe != null) {
			questionSubframe.removeAllViews();

			// Every child of questionSubframe is removed here. After this, the survey cannot show
			// questions again in this view without inflating it again.
			final TextView tv = new TextView(this.getActivity()
					.getApplicationContext());
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources()
					.getDimensionPixelSize(R.dimen.text_size_medium));
			tv.setTextColor(ThemeManager.getColor(getResources(),
					"shop.payment.text.color", R.color.color_shop_payment_text));
			String thankYouText = surveyModel.getTextForKey("ThankYou");
			tv.setText(thankYouText);
			tv.setGravity(Gravity.CENTER);

			questionSubframe.setGravity(Gravity.CENTER);

			// A 20 px right margin keeps the centred text off the frame's edge.
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			layoutParams.setMargins(0, 0, 20, 0);
			tv.setLayoutParams(layoutParams);
			questionSubframe.addView(tv);
			L.i("Survey added textview");
		}

		// On the onResume path for an already finished survey the frame can still be hidden, so it
		// is made visible here.
		if (questionFrame.getVisibility() != View.VISIBLE) {
			questionFrame.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Replaces the welcome text with the already-answered notice and hides and disables the start
	 * button, so the survey cannot be started again.
	 */
	protected void showAlreadyAnsweredMessage() {
		answerHint.setVisibility(View.GONE);
		answers.setVisibility(View.GONE);
		answers.setOnItemClickListener(null);
		String alreadyAnswered = Helper.getLanguageResource(getActivity(),
				R.string.survey_already_answered, "survey.already.answered");
		surveyWelcome.setText(alreadyAnswered);
		surveyButton.setEnabled(false);
		surveyButton.setVisibility(View.GONE);
		questionFrame.setVisibility(View.GONE);
	}

	/**
	 * Does nothing when the index is past the last question. The list adapter must already exist,
	 * because the RADIO and CHECKBOX branches call it.
	 */
	private void setupNextQuestion() {
		if (surveyModel.currentQuestion < surveyModel.questions.size()) {
			QuestionModel question = surveyModel.questions
					.get(surveyModel.currentQuestion);
			String questionNumberFormat = Helper.getLanguageResource(
					getActivity(), R.string.survey_text_number,
					"survey.text.number");

			// The number shown is 1-based: index 2 of 5 questions formats as 3 of 5.
			questionNumber.setText(String.format(questionNumberFormat,
					surveyModel.currentQuestion + 1,
					surveyModel.questions.size()));
			questionNumber.setTextColor(ThemeManager.getColor(getResources(),
					"shop.payment.text.color", R.color.color_shop_payment_text));
			if (question != null) {
				// Question text is looked up by question Id, and a fixed Unicode character is
				// placed in front of it before it is shown.
				String string_to_handle_unified_text_question = "\u200F"
						+ surveyModel.getTextForKey(question.Id);
				this.question.setText(string_to_handle_unified_text_question);

				if (EnumSurveyAnswerType.RADIO.equals(question.answerType)) {
					answers.setVisibility(View.VISIBLE);
					surveyAnswerTextField.setVisibility(View.GONE);
					// The adapter flag selects which image pair each row shows; it is set before
					// notifyDataSetChanged at the end of this method.
					adapter.setIsCheckbox(false);
					answerHint.setText(Helper.getLanguageResource(this
							.getActivity().getApplicationContext(),
							R.string.survey_alert_select_one,
							"survey.alert.select.one"));
				} else if (EnumSurveyAnswerType.CHECKBOX
						.equals(question.answerType)) {
					answers.setVisibility(View.VISIBLE);
					surveyAnswerTextField.setVisibility(View.GONE);
					adapter.setIsCheckbox(true);

					// With checkAtLeast 3, the select-many text has "%i" turned into "%d" so
					// String.format can insert 3. With 0 or below the hint is empty, and with
					// exactly 1 the select-at-least-one text is used.
					if (question.checkAtLeast > 1) {
						// question MUST be answered with at least
						// checkAtLeast checkboxes checked
						String format = (Helper
								.getLanguageResource(this.getActivity()
										.getApplicationContext(),
										R.string.survey_alert_select_many,
										"survey.alert.select.many")).replace(
								"%i", "%d");

						answerHint
								.setText(String.format(format,
										question.checkAtLeast));
					} else if (question.checkAtLeast <= 0) {
						// question can be answered without selecting any
						// checkbox
						answerHint.setText("");
					} else {
						// question MUST be answered with at least one
						// checkbox checked
						answerHint
								.setText(Helper
										.getLanguageResource(this.getActivity()
												.getApplicationContext(),
												R.string.survey_alert_select_atleast_one,
												"survey.alert.select.atleast.one"));
					}
				} else if (EnumSurveyAnswerType.TEXTFIELD
						.equals(question.answerType)) {
					surveyAnswerTextField.setVisibility(View.VISIBLE);
					answers.setVisibility(View.GONE);
					answerHint.setText("");

					// The field is cleared first and then refilled from the arguments bundle.
					// After a submit or skip the stored value is "", so the field stays empty.
					surveyAnswerTextField.setText("");
					// restore a previously entered text answer
					if (this.getArguments().containsKey(KEY_TEXT_ANSWER)) {
						surveyAnswerTextField.setText(this.getArguments()
								.getString(KEY_TEXT_ANSWER));
						surveyAnswerTextField.setSelection(surveyAnswerTextField
								.getText().length());// put the cursor at the
														// very end
					}

					
					// Replaces any earlier filters with a single length limit taken from the
					// question; a maxLength of 0 would reject all typed input.
					InputFilter[] filterArray = new InputFilter[1];
					filterArray[0] = new InputFilter.LengthFilter(question.maxLength);
					surveyAnswerTextField.setFilters(filterArray);
				}
				// The hint is only shown when some hint text was set for the question type.
				answerHint.setVisibility(TextUtils.isEmpty(answerHint.getText().toString()) ? View.GONE :  View.VISIBLE);

				// The last question's button reads finish instead of next.
				if (surveyModel.currentQuestion == surveyModel.questions.size() - 1) {
					questionNext.setText(Helper.getLanguageResource(this
							.getActivity().getApplicationContext(),
							R.string.survey_button_finish, "survey.button.finish"));
				}

				// INVISIBLE, unlike GONE, keeps the skip button's space in the layout.
				if (this.isQuestionSkippable(question)) {
					skipButton.setVisibility(View.VISIBLE);
				} else {
					skipButton.setVisibility(View.INVISIBLE);
				}

				// The list is resized to fit all rows of the new question before the adapter
				// redraws them.
				setListViewHeightBasedOnChildren(answers);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Returns true only when no public announcement is running and the survey is not started. In
	 * that case it saves progress, drops the model and clears isContentLoaded, so the next
	 * onResume downloads the survey again.
	 */
	@Override
	public boolean onBackPressed() {
		if (!FE.PublicAnnouncementInProgress && !isSurveyStarted) {
			writeDownLastQuestion();
			surveyModel = null;
			isContentLoaded = false;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Saves currentQuestion keyed by flight session and survey Id; this is the value
	 * updateStoredQuestionID reads back.
	 */
	private void writeDownLastQuestion() {
		if (surveyModel != null) {
			L.i(TAG, "Writing to json.");
			L.i(TAG,
					"Last question is: " + surveyModel.currentQuestion);

			Json.SURVEY.writeCurrentQuestionForSurvey(getActivity(),
					FE.flightSessionId(), surveyModel.Id,
					surveyModel.currentQuestion);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Requires the inflated menu to contain ab_menu_filter; the item is hidden on this screen.
		menu.findItem(R.id.ab_menu_filter).setVisible(false);
	}

	/**
	 * Option items are handled by the base class only when no announcement is running and the
	 * survey has not started.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (!FE.PublicAnnouncementInProgress && !isSurveyStarted) {
			return super.onOptionsItemSelected(item);
		} else {
			return false;
		}
	}

	/**
	 * Returning to a loaded fragment restores state from the kept model and the stored index;
	 * otherwise the survey is downloaded.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		L.i("Content is loaded: "
				+ Boolean.toString(isContentLoaded));
		L.i("Survey is started: "
				+ Boolean.toString(this.isSurveyStarted));
		if (this.surveyModel != null) {
			L.i("Survey is finished: "
					+ Boolean.toString(this.surveyModel.currentQuestion >= this.surveyModel.questions.size()));
		}

		// With content already loaded, the stored index is read again and the screen is rebuilt
		// from it, and the method returns before makeSurveyRequest runs.
		if (isContentLoaded) {
			updateStoredQuestionID();

			if (isSurveyAlreadyAnsweredDuringCurrentFlightSession()) {
				// checks if this survey has already been answered during this
				// current flight session.

				// Move the question index to the last index
				this.surveyModel.currentQuestion = this.storedQuestionNumber;
				// Example: 4 questions with a stored index of 4 sets currentQuestion to 4 and
				// shows the already-answered notice instead of the start button.
				this.showAlreadyAnsweredMessage();
				this.isSurveyFinished = true;
				this.isSurveyStarted = false;
				return;
			}

			// A stored index above 0 with no survey running in this instance resumes at that
			// question when start is pressed.
			if (storedQuestionNumber > 0 && !isSurveyStarted) {
				// the current survey has already been stored before and hence
				// has questions already answered.
				this.surveyModel.currentQuestion = this.storedQuestionNumber;
			}

			// The view may have been recreated, so a new adapter and listeners are attached to the
			// new widgets.
			if (!this.isSurveyFinished) {
				surveyWelcome.setText(surveyModel.getTextForKey("Welcome")
						.trim());

				adapter = new DetailsSurveyFragmentAdapter(getActivity());
				answers.setAdapter(adapter);
				answers.setOnItemClickListener(this);
				surveyButton.setOnClickListener(this);
				surveyButton.setVisibility(View.VISIBLE);
				surveyButton.setEnabled(true);
				surveyButton.setAlpha(1.0f);
			}

			// Did we start the survey and it did not get finished, before?
			if (isSurveyStarted && !this.isSurveyFinished) {
				// A survey that was running is redrawn at its current question; a finished one
				// shows the thank-you text and schedules the exiter again, since onPause removed
				// it.
				setupNextQuestion();
				questionFrame.setVisibility(View.VISIBLE);
			} else if (this.isSurveyFinished) {
				showThankYouMessage();
				handler.postDelayed(exiter, 3000);
			}
			return;
		}

		// download the survey data
		makeSurveyRequest();
	}

	/**
	 * The download URL comes from the data model's link with rel "enclosure" and title
	 * "AttachedFile". Without one, the start button is disabled at half opacity and
	 * isContentLoaded stays false.
	 */
	private void makeSurveyRequest() {
		String downloadHref = getDataModel().getHrefByRelAndTitle(
				"enclosure", "AttachedFile");
		if (downloadHref != null && downloadHref.length() > 0) {
			// Cancelling by tag first keeps at most one survey download pending from this
			// fragment.
			FE.getApplicationQueue().cancelAll(TAG);
			SurveyRequest feedbackRequest = (SurveyRequest) FE
					.getApplicationQueue().add(
							new SurveyRequest(UrlManager.I
									.getImageUrl(downloadHref),
									new Response.Listener<SurveyModel>() {
										@Override
										public void onResponse(
												SurveyModel result) {
											// A null parsed result is handled like a network
											// error.
											if (result != null) {
												onSurveySuccessResponse(result);
											} else {
												onSurveyResponseFailed();
											}
										}
									}, new Response.ErrorListener() {
										@Override
										public void onErrorResponse(
												VolleyError error) {
											onSurveyResponseFailed();
										}
									}));
			feedbackRequest.setTag(TAG);
		} else {
			surveyButton.setEnabled(false);
			surveyButton.setAlpha(0.5f);
		}

	}

	/**
	 * Mirrors the loaded branch of onResume for a freshly downloaded model, and marks content as
	 * loaded before reading the stored index.
	 */
	private void onSurveySuccessResponse(SurveyModel model) {
		surveyModel = model;
		surveyWelcome.setText(surveyModel.getTextForKey("Welcome"));

		adapter = new DetailsSurveyFragmentAdapter(getActivity());
		answers.setAdapter(adapter);
		answers.setOnItemClickListener(this);
		surveyButton.setOnClickListener(this);
		surveyButton.setEnabled(true);
		surveyButton.setAlpha(1.0f);

		isContentLoaded = true;

		// The stored index decides which of three cases follows: already answered, resume from a
		// stored question, or a fresh start.
		updateStoredQuestionID();

		if (isSurveyAlreadyAnsweredDuringCurrentFlightSession()) {
			// checks if this survey has already been answered during this
			// current flight session.

			// Move the question index to last index
			this.surveyModel.currentQuestion = this.storedQuestionNumber;
			this.showAlreadyAnsweredMessage();
			this.isSurveyFinished = true;
			this.isSurveyStarted = false;
		} else if (storedQuestionNumber > 0 && !isSurveyStarted) {
			// the current survey has already been stored before and hence has
			// questions already answered.
			this.surveyModel.currentQuestion = this.storedQuestionNumber;
			surveyButton.setVisibility(View.VISIBLE);
		} else {
			// This is the default behavior that it gives the user the
			// opportunity to start.
			surveyButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A failed load closes the screen after 3000 ms; the exiter's save step does nothing because
	 * surveyModel is still null.
	 */
	private void onSurveyResponseFailed() {
		handler.postDelayed(exiter, 3000);
	}

	/**
	 * Needs a non-null surveyModel, because the lookup is keyed by its Id together with the flight
	 * session id.
	 */
	private void updateStoredQuestionID() {
		storedQuestionNumber = Json.SURVEY.getCurrentQuestionForSurvey(
				getActivity(), FE.flightSessionId(), surveyModel.Id);
		L.i(TAG,"Stored question number " + storedQuestionNumber);
	}

	/**
	 * Removing the exiter stops a pending close from firing while paused; onResume posts it again
	 * for a finished survey.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Keeps the current text answer so it survives the pause.
		handler.removeCallbacks(exiter);
		getArguments().putString(KEY_TEXT_ANSWER,surveyAnswerTextField.getText().toString());
	}

	/**
	 * Saves progress before nulling the model, then clears the started flag and calls the
	 * activity's onBackPressed, which throws if the fragment is already detached.
	 */
	private Runnable exiter = new Runnable() {
		@Override
		public void run() {
			DetailsSurveyFragment.this.writeDownLastQuestion();
			DetailsSurveyFragment.this.questionFrame.setVisibility(View.GONE);
			DetailsSurveyFragment.this.surveyModel = null;
			DetailsSurveyFragment.this.isSurveyStarted = false;
			DetailsSurveyFragment.this.getActivity().onBackPressed();
		}
	};
	
	/**
	 * The question's own flag decides when it is present, and the survey default applies only when
	 * the flag is missing. Example: skippableIsMissing true with skippableByDefault false gives
	 * false.
	 */
	private boolean isQuestionSkippable(QuestionModel question)
	{
		return (question.skippableIsMissing && surveyModel.skippableByDefault) ||
				(!question.skippableIsMissing && question.skippable);
	}

	/**
	 * Changes the selection state on the shared model; the Next handler reads it later.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (surveyModel.questions.get(surveyModel.currentQuestion).answerType
				.equals(EnumSurveyAnswerType.RADIO)) {
			// RADIO: only the tapped position becomes selected, and every other answer is cleared.
			for (int i = 0; i < surveyModel.questions
					.get(surveyModel.currentQuestion).answers.size(); i++) {
				surveyModel.questions.get(surveyModel.currentQuestion).answers
						.get(i).isSelected = (position == i ? true : false);
			}
		} else if (surveyModel.questions.get(surveyModel.currentQuestion).answerType
				.equals(EnumSurveyAnswerType.CHECKBOX)) {
			// CHECKBOX: the tapped answer's state is toggled, and the others are left unchanged.
			surveyModel.questions.get(surveyModel.currentQuestion).answers
					.get(position).isSelected = !surveyModel.questions
					.get(surveyModel.currentQuestion).answers.get(position).isSelected;
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Caches a row's four state images and text view in the row's tag, so reused rows skip
	 * findViewById.
	 */
	private static class Holder {
		public ImageView check;
		public ImageView uncheck;
		public ImageView check_checkbox;
		public ImageView uncheck_checkbox;
		public TextView text;
	}

	/**
	 * Sums the measured height of every row plus the dividers and fixes the ListView to that
	 * height. Example: 3 rows of 60 px with divider 0 give 180. Returns early when the adapter
	 * does not exist yet.
	 */
	public void setListViewHeightBasedOnChildren(ListView listView) {
		if (adapter == null) {
			return;
		}

		L.i("Totalheight - set listview height ");
		int totalHeight = 0;
		View view = null;

		// UNSPECIFIED mode lets each row report its natural width and height.
		int desiredWidth = MeasureSpec.makeMeasureSpec(listView.getWidth(),
				MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < adapter.getCount(); i++) {
			view = adapter.getView(i, view, listView);
			// The same view is passed back as convertView, so one row view is rebound and measured
			// for every position.
			if (i == 0) {
				view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}

			view.measure(desiredWidth, MeasureSpec.UNSPECIFIED);
			totalHeight += view.getMeasuredHeight();
			L.i("Totalheight of the survey listview is "
					+ totalHeight);
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// With no rows, count minus 1 is -1, but the zero divider set in onCreateView keeps the
		// height at 0.
		params.height = totalHeight
				+ (listView.getDividerHeight() * (adapter.getCount() - 1));
		listView.setLayoutParams(params);
		listView.requestLayout();
	}

	/**
	 * Shows the answers of the question at surveyModel.currentQuestion, choosing radio or checkbox
	 * images through isCheckbox.
	 */
	private class DetailsSurveyFragmentAdapter extends AbstractAdapter {
		private int layout = R.layout.survey_answer_item;
		private boolean isCheckbox = false;

		/**
		 * This adapter holds the drawables for the radio- and checkbox items.
		 */
		private final Drawable radio_check;
		private final Drawable radio_uncheck;
		private final Drawable checkbox_check;
		private final Drawable checkbox_uncheck;

		public DetailsSurveyFragmentAdapter(Context context) {
			super(context, null);
			// Field radio_check holds theme drawable "radio", and radio_uncheck holds
			// "radio_check"; the checkbox pair follows the same pattern.
			radio_check = ThemeManager.getDrawable(context.getResources(),
					"radio", R.drawable.theme_radio);
			radio_uncheck = ThemeManager.getDrawable(context.getResources(),
					"radio_check", R.drawable.theme_radio_check);
			checkbox_check = ThemeManager.getDrawable(context.getResources(),
					"checkbox", R.drawable.theme_checkbox);
			checkbox_uncheck = ThemeManager.getDrawable(context.getResources(),
					"checkbox_check", R.drawable.theme_checkbox_check);
		}

		/**
		 * Called by setupNextQuestion for each radio or checkbox question, so the flag always
		 * matches the question being shown.
		 */
		public void setIsCheckbox(boolean isCheckbox) {
			this.isCheckbox = isCheckbox;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused through convertView, so every visibility below is set on each call,
			// not only for new rows.
			View view = convertView;
			Holder holder;
			if (view == null) {
				view = li.inflate(layout, null);
				holder = new Holder();
				holder.check = (ImageView) view
						.findViewById(R.id.survey_answer_check);
				UIUtils.setBackground(holder.check, radio_check);

				holder.uncheck = (ImageView) view
						.findViewById(R.id.survey_answer_uncheck);
				UIUtils.setBackground(holder.uncheck, radio_uncheck);

				holder.check_checkbox = (ImageView) view
						.findViewById(R.id.survey_answer_check_checkbox);
				UIUtils.setBackground(holder.check_checkbox, checkbox_check);

				holder.uncheck_checkbox = (ImageView) view
						.findViewById(R.id.survey_answer_uncheck_checkbox);
				UIUtils.setBackground(holder.uncheck_checkbox, checkbox_uncheck);

				holder.text = (TextView) view
						.findViewById(R.id.survey_answer_text);
				holder.text.setTextColor(ThemeManager.getColor(
						DetailsSurveyFragment.this.getResources(),
						"shop.payment.text.color",
						R.color.color_shop_payment_text));
				view.setTag(holder);

			} else {
				holder = (Holder) view.getTag();
			}
			// Reads the row's answer from the shared model each time, so the rows follow whatever
			// index is current.
			AnswerModel answer = surveyModel.questions
					.get(surveyModel.currentQuestion).answers.get(position);
			if (answer != null) {
				holder.text.setText(surveyModel.getTextForKey(answer.Id));

				// Selected rows show the uncheck or uncheck_checkbox view, whose backgrounds come
				// from the radio_uncheck and checkbox_uncheck fields; unselected rows show check
				// or check_checkbox.
				if (answer.isSelected) {
					if (isCheckbox) {
						holder.check.setVisibility(View.GONE);
						holder.uncheck.setVisibility(View.GONE);
						holder.check_checkbox.setVisibility(View.GONE);
						holder.uncheck_checkbox.setVisibility(View.VISIBLE);
					} else {
						holder.check.setVisibility(View.GONE);
						holder.uncheck.setVisibility(View.VISIBLE);
						holder.check_checkbox.setVisibility(View.GONE);
						holder.uncheck_checkbox.setVisibility(View.GONE);
					}
				} else {
					if (isCheckbox) {
						holder.uncheck.setVisibility(View.GONE);
						holder.check.setVisibility(View.GONE);
						holder.uncheck_checkbox.setVisibility(View.GONE);
						holder.check_checkbox.setVisibility(View.VISIBLE);
					} else {
						holder.uncheck.setVisibility(View.GONE);
						holder.check.setVisibility(View.VISIBLE);
						holder.uncheck_checkbox.setVisibility(View.GONE);
						holder.check_checkbox.setVisibility(View.GONE);
					}
				}
			}
			return view;
		}

		@Override
		public AnswerModel getItem(int position) {
			return surveyModel.questions.get(surveyModel.currentQuestion).answers
					.get(position);
		}

		@Override
		public int getCount() {
			// Returns 0 once the index is past the last question, so the list empties after the
			// final answer.
			if (surveyModel.currentQuestion < surveyModel.questions.size()) {
				return surveyModel.questions
						.get(surveyModel.currentQuestion).answers.size();
			} else {
				return 0;
			}
		}

		@Override
		public long getItemId(int position) {
			// Row ids are positions, since answers have no numeric id in use here.
			return position;
		}

	}
}
