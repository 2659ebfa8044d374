/*
 * Info page content: headline texts, image URL, FAQ links, content images, an FAQ model, a withFAQ
 * flag and a template name. Both lists start empty rather than null.
 */
package de.briredex.ife.bc.model.content;

import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.model.FaqLinkModel;
import de.briredex.ife.bc.model.FaqModel;
import de.briredex.ife.bc.model.Link;

import java.util.ArrayList;
import java.util.List;

public class InfoPageContentModel extends ContentItemModel
{
	public String Headline;
	public String Subheadline;
	public String ContinuousText;
	public String ImageUrl;
	public List<FaqLinkModel> Links = new ArrayList<FaqLinkModel>();
	public List<Link> ContentImages = new ArrayList<Link>();
	public FaqModel Faqs;
	public boolean withFAQ;
	public String Template;
	
	/**
	 * Logs only text fields that are non-null and non-empty, and withFAQ only when true, then
	 * returns the inherited string; Links, ContentImages and Faqs are never logged.
	 */
	@Override
	public String toString()
	{
		L.d("InfoPageModel ouput:\n");
		if(Headline != null && !Headline.equals(""))
			L.d("Headline: " + Headline + "\n");
		if(Subheadline != null && !Subheadline.equals(""))
			L.d("Subheadline: " + Subheadline + "\n");
		if(ContinuousText != null && !ContinuousText.equals(""))
			L.d("ContinuousText: " + ContinuousText + "\n");
		if(Template != null && !Template.equals(""))
			L.d("Template: " + Template + "\n");
		if(ImageUrl != null && !ImageUrl.equals(""))
			L.d("ImageUrl: " + ImageUrl + "\n");
		if(withFAQ)
			L.d("withFAQ: " + withFAQ + "\n");
		
		return super.toString();
	}
}
