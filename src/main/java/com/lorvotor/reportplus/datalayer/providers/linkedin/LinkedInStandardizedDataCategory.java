/*
 * Wraps a StandardizedDataCategory value in a fixed set of shared static instances. It maps each
 * category to the LinkedIn URN prefix, the REST resource path and the batch-lookup support that
 * LinkedInStandardizedDataFetcher uses. Unknown and default categories get a null prefix, a null
 * path and no batch support.
 */
package com.lorvotor.reportplus.datalayer.providers.linkedin;

public class LinkedInStandardizedDataCategory
{
	private StandardizedDataCategory _category = StandardizedDataCategory.__DEFAULT;
	private LinkedInStandardizedDataCategory(StandardizedDataCategory category)
	{
		_category = category;
	}

	public static LinkedInStandardizedDataCategory functions = new LinkedInStandardizedDataCategory(StandardizedDataCategory.FUNCTIONS);
	public static LinkedInStandardizedDataCategory industries = new LinkedInStandardizedDataCategory(StandardizedDataCategory.INDUSTRIES);
	public static LinkedInStandardizedDataCategory geo = new LinkedInStandardizedDataCategory(StandardizedDataCategory.GEO);
	public static LinkedInStandardizedDataCategory seniorities = new LinkedInStandardizedDataCategory(StandardizedDataCategory.SENIORITIES);
	public static LinkedInStandardizedDataCategory titles = new LinkedInStandardizedDataCategory(StandardizedDataCategory.TITLES);
	public static LinkedInStandardizedDataCategory organizations = new LinkedInStandardizedDataCategory(StandardizedDataCategory.ORGANIZATIONS);
	public static LinkedInStandardizedDataCategory unknown = new LinkedInStandardizedDataCategory(StandardizedDataCategory.UNKNOWN);


	/**
	 * Compares the wrapped categories by value, and a null argument throws. Because the parameter
	 * is typed as this class, this is an overload, and equals(Object) still compares references.
	 */
	public boolean equals(LinkedInStandardizedDataCategory other)
	{
		return this._category == other._category;
	}

	/**
	 * The prefix is put before each id when names are cached, e.g. TITLES with id 5 gives the key
	 * urn:li:title:5.
	 */
	public String toPrefix()
	{
		switch(_category)
		{
			case FUNCTIONS:
				return "urn:li:function:";
			case INDUSTRIES:
				return "urn:li:industry:";
			case GEO:
				return "urn:li:geo:";
			case SENIORITIES:
				return "urn:li:seniority:";
			case TITLES:
				return "urn:li:title:";
			case ORGANIZATIONS:
				return "urn:li:organization:";
			default:
				return null;
		}
	}

	/**
	 * Only industries, geo, titles and organizations take an ids query. Functions and seniorities
	 * are fetched as one whole list.
	 */
	public boolean allowsBatchQuery()
	{
		switch(_category)
		{
			case INDUSTRIES:
			case GEO:
			case TITLES:
			case ORGANIZATIONS:
				return true;
			default:
				return false;
		}
	}

	/**
	 * The fetcher appends this path after /rest/. Industries are resolved through the DEFAULT
	 * taxonomy version.
	 */
	public String toResourcePath()
	{
		switch(_category)
		{
			case FUNCTIONS:
				return "functions";
			case INDUSTRIES:
				return "industryTaxonomyVersions/DEFAULT/industries";
			case GEO:
				return "geo";
			case SENIORITIES:
				return "seniorities";
			case TITLES:
				return "titles";
			case ORGANIZATIONS:
				return "organizationsLookup";
			default:
				return null;
		}
	}
}
