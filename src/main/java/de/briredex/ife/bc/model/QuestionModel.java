/*
 * Holds one survey question with its answer type and answer choices; the constructor creates an
 * empty answer list, checkAtLeast starts at 0 and maxLength defaults to 150.
 */
package de.briredex.ife.bc.model;

import de.briredex.ife.bc.enums.EnumSurveyAnswerType;

import java.util.ArrayList;
import java.util.List;

public class QuestionModel {
	public String Id;
	public boolean skippable;
	public boolean skippableIsMissing;
	private static final int TEXT_ANSWER_DEFAULT_LENGTH = 150;

	public EnumSurveyAnswerType answerType;
	public List<AnswerModel> answers;
	public int checkAtLeast = 0;
	public int maxLength = TEXT_ANSWER_DEFAULT_LENGTH;

	public QuestionModel() {
		answers = new ArrayList<AnswerModel>();
	}
}
