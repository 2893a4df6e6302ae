/*
 * Fixed set of LinkedIn creative categories, each wrapping a CreativeCategory value and mapping it
 * to the URN prefix of its ids and to the resource path used to query it.
 */
package com.lorvotor.reportplus.datalayer.providers.linkedin;

public class LinkedinCreativeCategory
{
	private CreativeCategory _category = CreativeCategory.__DEFAULT;

	private LinkedinCreativeCategory(CreativeCategory category)
	{
		this._category = category;
	}

	public static LinkedinCreativeCategory shares = new LinkedinCreativeCategory(CreativeCategory.SHARES);
	public static LinkedinCreativeCategory posts = new LinkedinCreativeCategory(CreativeCategory.POSTS);
	public static LinkedinCreativeCategory inMailContents = new LinkedinCreativeCategory(CreativeCategory.IN_MAIL_CONTENTS);
	public static LinkedinCreativeCategory campaigns = new LinkedinCreativeCategory(CreativeCategory.CAMPAIGNS);

	
	/**
	 * Compares the wrapped values. Because the parameter is a LinkedinCreativeCategory, this is an
	 * overload, and Object.equals is left unchanged.
	 */
	public boolean equals(LinkedinCreativeCategory other)
	{
		return this._category == other._category;
	}
	
	
	public String toPrefix()
	{
		switch (this._category)
		{
		case SHARES: return "urn:li:share:";
		case POSTS: return "urn:li:ugcPost:";
		case IN_MAIL_CONTENTS: return "urn:li:adInMailContent:";
		case CAMPAIGNS: return "urn:li:sponsoredCampaign:";
		default: return null;
		}
	}
	
	/**
	 * Shares and posts both map to posts. The campaigns path is returned with an {adAccountId}
	 * placeholder still in the text. Unmapped values give null.
	 */
	public String toResourcePath()
	{
		switch (this._category)
		{
		case SHARES: return "posts";
		case POSTS: return "posts";
		case IN_MAIL_CONTENTS: return "inMailContents";
		case CAMPAIGNS: return "adAccounts/{adAccountId}/adCampaigns";
		default: return null;
		}
	}
	

}
