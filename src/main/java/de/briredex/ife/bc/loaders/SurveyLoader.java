/*
 * Downloads a survey XML file from the URL given at construction and builds a SurveyModel from it.
 * A 200 response is passed to processSurveyEntity; every other outcome records an error and yields
 * null. Parsing is lenient: each attribute and text is read in its own try block. A missing or
 * malformed value is logged and leaves that field at its default instead of failing the survey.
 */
package de.briredex.ife.bc.loaders;

import android.content.Context;
import android.content.Intent;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.enums.EnumSurveyAnswerType;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.AsiHttpRequestManager;
import de.briredex.ife.bc.model.AnswerModel;
import de.briredex.ife.bc.model.QuestionModel;
import de.briredex.ife.bc.model.SurveyModel;

import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@Deprecated
public class SurveyLoader extends BaseLoader<SurveyModel> {
	protected static final String TAG = "SurveyLoader";

	/**
	 * Used unchanged as the GET target. A malformed URL makes HttpGet throw
	 * IllegalArgumentException, which leads to a null result.
	 */
	private String fileUrl;

	public SurveyLoader(Context context, String fileUrl) {
		super(context);
		this.fileUrl = fileUrl;
	}

	@Override
	public SurveyModel loadInBackground() {
		DefaultHttpClient client = AsiHttpRequestManager.getClient();

		HttpResponse response = null;
		try {

			HttpGet httpGet = new HttpGet(fileUrl);

			response = client.execute(httpGet);

		} catch (ClientProtocolException e) {
			setExceptionMessage(e);
		} catch (IOException e) {
			setExceptionMessage(e);
		} catch (IllegalArgumentException e) {
			setExceptionMessage(e);
		}

		if (response != null) {
			code = response.getStatusLine().getStatusCode();
			switch (code) {
			case 200:
				try {
					return processSurveyEntity(response);
				} catch (IllegalStateException e) {
					setExceptionMessage(e);
				} catch (IOException e) {
					setExceptionMessage(e);
				} catch (ParserConfigurationException e) {
					setExceptionMessage(e);
				} catch (SAXException e) {
					setExceptionMessage(e);
				} catch (Exception e) {
					setExceptionMessage(e);
				}
				break;
			case 401:
				setErrorMessage(TAG, "Oops! We need new authentication cause we get " + code + " in " + TAG + ".");
				getContext().sendBroadcast(new Intent(FE.ACTION_REQUIRED_AUTHENTICATION_REQUEST_WITH_NEW_GUID));
				break;
			case 403:
			case 404:
				setErrorMessage(TAG, "Item is not found or restricted by platform with response code: " + code + " in " + TAG + ".");
				break;
			default:
				setErrorMessage(TAG, "Oops! Something went wrong in " + TAG + ". StatusCode is: " + code);
			}
		}

		return null;
	}

	@Override
	protected void onStartLoading() {
		// Each start triggers a fresh download.
		forceLoad();
	}

	private SurveyModel processSurveyEntity(HttpResponse httpResponse) throws ParserConfigurationException, IllegalStateException, SAXException,
			IOException, XPathExpressionException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		// Document-level parse failures are not caught here; they leave this method, and
		// loadInBackground records them and returns null.
		Document doc = db.parse(new InputSource(httpResponse.getEntity().getContent()));
		doc.getDocumentElement().normalize();
		SurveyModel survey = new SurveyModel();

		// Only the first Survey element carrying the attribute is used. When there is none,
		// item(0) is null, the exception is caught and the field keeps its default.
		try {
			// <Survey id=
			NodeList attributes = Helper.getResultByXpath(doc, "//Survey[@id]/@id");
			survey.Id = attributes.item(0).getNodeValue();
		} catch (Exception e) {
			L.w("Id not parsed for survey");
		}

		try {
			// <Survey skippableByDefault=
			NodeList attributes = Helper.getResultByXpath(doc, "//Survey[@skippableByDefault]/@skippableByDefault");
			// parseBoolean yields true only for "true" in any letter case; other text, for example
			// "yes", gives false.
			survey.skippableByDefault = Boolean.parseBoolean(attributes.item(0).getNodeValue());
		} catch (Exception e) {
			L.w("SkippableByDefault not parsed for survey");
		}

		// Questions are gathered from anywhere in the document and kept in document order.
		NodeList questionNodes = Helper.getResultByXpath(doc, "//Question");

		for (int questionIndex = 0; questionIndex < questionNodes.getLength(); questionIndex++) {

			Node questionNode = questionNodes.item(questionIndex);
			QuestionModel question = new QuestionModel();

			try {
				NodeList attributes = Helper.getResultByXpath(questionNode, "./@id");
				question.Id = attributes.item(0).getNodeValue();
			} catch (Exception e) {
				L.w("Id not parsed for question " + questionIndex);
			}

			try {
				NodeList attributes = Helper.getResultByXpath(questionNode, "./@checkAtLeast");
				// A non-numeric value such as "two" throws NumberFormatException and leaves
				// checkAtLeast at its default; maxLength follows the same rule.
				question.checkAtLeast = Integer.parseInt(attributes.item(0).getNodeValue());
			} catch (Exception e) {
				L.w("checkAtLeast not parsed for question " + questionIndex);
			}

			try {
				NodeList attributes = Helper.getResultByXpath(questionNode, "./@maxLength");
				question.maxLength = Integer.parseInt(attributes.item(0).getNodeValue());
			} catch (Exception e) {
				L.w("maxLength not parsed for question " + questionIndex);
			}

			try {
				NodeList attributes = Helper.getResultByXpath(questionNode, "./@answerType");
				question.answerType = EnumSurveyAnswerType.instantiate(attributes.item(0).getNodeValue());
			} catch (Exception e) {
				L.w("answerType not parsed for question " + questionIndex);
			}

			try {
				NodeList attributes = Helper.getResultByXpath(questionNode, "./@skippable");
				question.skippable = Boolean.parseBoolean(attributes.item(0).getNodeValue());
			} catch (Exception e) {
				// Set only when the attribute is absent, so callers can tell a missing skippable
				// from an explicit false. A present value like "no" still counts as given and
				// reads false.
				question.skippableIsMissing = true;
				L.w("skippable not parsed for question " + questionIndex);
			}

			// Only Answer children that have an id become answers. Each AnswerModel is built from
			// that id alone, in document order.
			NodeList answerNodes = Helper.getResultByXpath(questionNode, "./Answer[@id]/@id");

			for (int answerIndex = 0; answerIndex < answerNodes.getLength(); answerIndex++) {
				try {
					question.answers.add(new AnswerModel(answerNodes.item(answerIndex).getNodeValue()));

				} catch (Exception e) {
					L.w("answer id not parsed for question " + questionIndex + " at asnwer " + answerIndex);
				}
			}

			survey.questions.add(question);
		}

		NodeList langaugeNodes = Helper.getResultByXpath(doc, "//Language");

		for (int langIndex = 0; langIndex < langaugeNodes.getLength(); langIndex++) {
			HashMap<String, String> hashMap = new HashMap<String, String>();
			Node nodeLanguage = langaugeNodes.item(langIndex);
			// A Language element without an id falls back to this empty language key.
			String language = "";

			try {
				NodeList attributeLanguage = Helper.getResultByXpath(nodeLanguage, "./@id");
				language = attributeLanguage.item(0).getNodeValue();
			} catch (Exception e) {
				L.w("language id not parsed for texts in survey");
			}

			try {
				// Welcome and ThankYou come from element text, while the other resources below
				// come from value attributes.
				NodeList textWithAttr = Helper.getResultByXpath(nodeLanguage, "./Text[@id='Welcome']/text()");
				hashMap.put("Welcome", textWithAttr.item(0).getNodeValue());
			} catch (Exception e) {
				L.w("welcome text not parsed in survey");
			}

			try {
				NodeList textWithAttr = Helper.getResultByXpath(nodeLanguage, "./Text[@id='ThankYou']/text()");
				hashMap.put("ThankYou", textWithAttr.item(0).getNodeValue());
			} catch (Exception e) {
				L.w("thankyou not parsed for texts in survey");
			}

			try {
				// Ids and values come from two separate queries and are paired by position. They
				// line up only when every Text with a value attribute also has an id; a count
				// mismatch is just logged, and the loop still runs over the id count.
				NodeList resourceNodeIDs = Helper.getResultByXpath(nodeLanguage, "./Text[@value]/@id");
				NodeList resourceNodeValues = Helper.getResultByXpath(nodeLanguage, "./Text[@value]/@value");

				if (resourceNodeIDs.getLength() != resourceNodeValues.getLength()) {
					L.w("Language resource parsing error: keys and values count not same.");
				}

				for (int resourceIndex = 0; resourceIndex < resourceNodeIDs.getLength(); resourceIndex++) {
					String key = resourceNodeIDs.item(resourceIndex).getNodeValue();
					String value = resourceNodeValues.item(resourceIndex).getNodeValue();

					// A later Text with the same id replaces an earlier one in this language's
					// map, including Welcome or ThankYou when those also carry a value attribute.
					hashMap.put(key, value);
					L.w("key: " + key + " value: " + value);
				}

			} catch (Exception e) {
				L.w("texts not parsed for texts in survey");
			}

			// The map is stored even when nothing was parsed, so every Language element yields an
			// entry.
			survey.textHashMap.put(language, hashMap);
		}

		return survey;
	}
}
