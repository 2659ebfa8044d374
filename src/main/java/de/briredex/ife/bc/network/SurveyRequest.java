/*
 * Parses a survey XML document into a SurveyModel holding its questions, their answer ids and one
 * text map per language. It overrides parseResponseValues of BaseXmlRequest, which receives a DOM
 * Document, and reads every value through Helper.getResultByXpath. At the end it stores the
 * finished model in the inherited responseObject. Each value is read in its own try block, so a
 * missing or malformed attribute only logs a warning and leaves that field at its model default
 * instead of failing the request.
 */
package de.briredex.ife.bc.network;

import com.android.volley.Response;

import de.briredex.ife.bc.enums.EnumSurveyAnswerType;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.model.AnswerModel;
import de.briredex.ife.bc.model.QuestionModel;
import de.briredex.ife.bc.model.SurveyModel;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This request is for parsing surveys
 */
public class SurveyRequest extends BaseXmlRequest<SurveyModel> {

    public SurveyRequest(String url, Response.Listener<SurveyModel> listener,
                         Response.ErrorListener errorListener) {
        super(Method.GET, url, listener, errorListener);
    }

    @Override
    protected void parseResponseValues(Document doc) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException, InterruptedException, ExecutionException, TimeoutException {
        SurveyModel survey = new SurveyModel();
        try {
            // On an empty XPath result item(0) returns null, so a Survey without id throws here
            // and the catch leaves survey.Id unset.
            survey.Id = Helper.getResultByXpath(doc, "//Survey[@id]/@id").item(0).getNodeValue();
        } catch (Exception e) {
            L.w("Id not parsed for survey");
        }
        try {
            // parseBoolean gives true only for "true", ignoring case, so a value such as "yes"
            // yields false without reaching the catch; only a missing attribute lands there.
            survey.skippableByDefault = Boolean.parseBoolean(Helper.getResultByXpath(doc, "//Survey[@skippableByDefault]/@skippableByDefault").item(0).getNodeValue());
        } catch (Exception e) {
            L.w("SkippableByDefault not parsed for survey");
        }
        // //Question matches Question elements at any depth in document order; the index i is the
        // question number used in the warnings.
        NodeList _questions = Helper.getResultByXpath(doc, "//Question");


        for (int i = 0; i < _questions.getLength(); i++) {
            Node node = _questions.item(i);
            QuestionModel question = new QuestionModel();
            try {
                question.Id = Helper.getResultByXpath(node, "./@id").item(0).getNodeValue();
            } catch (Exception e) {
                L.w("Id not parsed for question " + i);
            }
            try {
                // Example: checkAtLeast="2" sets 2, while "two" throws NumberFormatException,
                // which is caught and leaves the default; maxLength below behaves the same way.
                question.checkAtLeast = Integer.parseInt(Helper.getResultByXpath(node, "./@checkAtLeast").item(0).getNodeValue());
            } catch (Exception e) {
                L.w("checkAtLeast not parsed for question " + i);
            }
            try {
                question.maxLength = Integer.parseInt(Helper.getResultByXpath(node, "./@maxLength").item(0).getNodeValue());
            } catch (Exception e) {
                L.w("maxLength not parsed for question " + i);
            }
            try {
                question.answerType = EnumSurveyAnswerType.instantiate(Helper.getResultByXpath(node, "./@answerType").item(0).getNodeValue());
            } catch (Exception e) {
                L.w("answerType not parsed for question "+i);
            }
            try {
                question.skippable = Boolean.parseBoolean(Helper.getResultByXpath(node, "./@skippable").item(0).getNodeValue());

            } catch (Exception e) {
                // Unlike the other fields, a failure here also sets skippableIsMissing, so callers
                // can tell a missing attribute from an explicit false.
                question.skippableIsMissing=true;
                L.w("skippable not parsed for question "+i);
            }
            // Only Answer children that carry an id are selected, so an Answer without id is
            // dropped rather than added.
            NodeList answerId = Helper.getResultByXpath(node, "./Answer[@id]/@id");
            for (int j = 0; j < answerId.getLength(); j++) {
                try {
                    question.answers.add(new AnswerModel(answerId.item(j).getNodeValue()));
                } catch (Exception e) {
                    L.w("answer id not parsed for question "+i+" at asnwer "+j);
                }
            }
            // The question is added even when some of its attributes failed to parse.
            survey.questions.add(question);

        }


        NodeList _texts = Helper.getResultByXpath(doc, "//Language");
        for (int i = 0; i < _texts.getLength(); i++) {
            HashMap<String, String> languageHashMap = new HashMap<>();
            Node node = _texts.item(i);
            // If a Language has no id attribute, its map is still stored under this initial value,
            // so a later Language without id replaces an earlier one.
            String id = "";
            try {
                id = Helper.getResultByXpath(node, "./@id").item(0).getNodeValue();
            } catch (Exception e) {
                L.w("language id not parsed for texts in survey");
            }
            try {
                // Welcome and ThankYou come from the element text, whereas the other entries come
                // from the value attribute; because these are put first, a Text with id Welcome
                // that also has a value attribute is overwritten by the loop below.
                languageHashMap.put("Welcome",Helper.getResultByXpath(node, "./Text[@id='Welcome']/text()").item(0).getNodeValue() );
            } catch (Exception e) {
                L.w("welcome text not parsed in survey");
            }

            try {
                languageHashMap.put("ThankYou",Helper.getResultByXpath(node, "./Text[@id='ThankYou']/text()").item(0).getNodeValue() );
            } catch (Exception e) {
                L.w("thankyou not parsed for texts in survey");
            }

            try {
                NodeList _keys = Helper.getResultByXpath(node,"./Text[@value]/@id");
                NodeList _values = Helper.getResultByXpath(node,"./Text[@value]/@value");
                // Both queries select the same Text elements with a value attribute, so keys and
                // values pair by index; a count mismatch is only logged, and if values is shorter,
                // item(j) is null, the call throws, and entries already put stay in the map.
                if(_keys.getLength()!=_values.getLength())
                    L.w("Language resource parsing error: keys and values count not same.");

                for (int j = 0; j < _keys.getLength(); j++) {
                    languageHashMap.put(_keys.item(j).getNodeValue(), _values.item(j).getNodeValue());
                    L.w("key: "+_keys.item(j).getNodeValue()+" value: "+_values.item(j).getNodeValue());
                }

            } catch (Exception e) {
                L.w("texts not parsed for texts in survey");
            }

            // The map is stored even if every text lookup failed, giving one entry per Language
            // element.
            survey.textHashMap.put(id, languageHashMap);

        }

        // Set only here; if a lookup outside the try blocks, such as the //Question query, throws,
        // the exception leaves the method before responseObject is assigned.
        responseObject = survey;
    }
}
