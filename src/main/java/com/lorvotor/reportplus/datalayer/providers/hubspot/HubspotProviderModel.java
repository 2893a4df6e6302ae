/*
 * Holds the identifiers the Hubspot provider uses for its entity items as public static strings,
 * so callers read them without creating an instance. The first two values come from the
 * engine-wide constants, while the rest are upper-case keys, one for each Hubspot object,
 * pipeline, association set or content type.
 */
package com.lorvotor.reportplus.datalayer.providers.hubspot;

import com.lorvotor.reportplus.datalayer.engine.util.EngineConstants;

/**
 * This class is used to cache all entity-related and other metadata for the Hubspot provider.
 */
public class HubspotProviderModel {
	/**
	 * Copied from EngineConstants when this class is initialized; the fields are not final, so a
	 * later reassignment on either side is not mirrored in the other.
	 */
	public static String hubspotEntityItemType = EngineConstants.entityItemType;
	public static String hubspotEntitiesGroupId = EngineConstants.entitiesGroupId;
	
	public static String hubspotEntityItemCompany = "COMPANIES";
	public static String hubspotEntityItemDeals = "DEALS";
	public static String hubspotEntityItemContacts = "CONTACTS";
	public static String hubspotEntityItemProducts = "PRODUCTS";
	public static String hubspotEntityItemLineItems = "LINE_ITEMS";
	public static String hubspotEntityItemTickets = "TICKETS";
	public static String hubspotEntityItemQuotes = "QUOTES";
	public static String hubspotEntityItemOwners = "OWNERS";	
	public static String hubspotEntityItemTicketPipeline = "TICKET_PIPELINE";
	public static String hubspotEntityItemTicketPipelineStages = "TICKET_PIPELINE_STAGES";
	public static String hubspotEntityItemDealPipeline = "DEAL_PIPELINE";
	public static String hubspotEntityItemDealPipelineStages = "DEAL_PIPELINE_STAGES";
	/**
	 * Association sets get keys of their own, distinct from the keys of the entities they link
	 * (here deals with contacts or with companies).
	 */
	public static String hubspotEntityItemDealContactAssociations = "DEAL_CONTACT_ASSOCIATIONS";
	public static String hubspotEntityItemDealCompanyAssociations = "DEAL_COMPANY_ASSOCIATIONS";
	public static String hubspotEntityItemEngagements = "ENGAGEMENTS";
	public static String hubspotEntityItemTasks = "TASKS";
	public static String hubspotEntityItemCalls = "CALLS";
	public static String hubspotEntityItemSalesEmails = "SALES_EMAILS";
	public static String hubspotEntityItemNotes = "NOTES";
	public static String hubspotEntityItemMeetings = "MEETINGS";
	public static String hubspotEntityItemBlogPosts = "BLOG_POSTS";
	public static String hubspotEntityItemCallAssociations = "CALL_ASSOCIATIONS";
	public static String hubspotEntityItemTaskAssociations = "TASK_ASSOCIATIONS";
	public static String hubspotEntityItemMeetingAssociations = "MEETING_ASSOCIATIONS";
	public static String hubspotEntityItemNoteAssociations = "NOTE_ASSOCIATIONS";
	public static String hubspotEntityItemSalesEmailAssociations = "SALES_EMAIL_ASSOCIATIONS";
	public static String hubspotEntityItemSitePages = "SITE_PAGES";
	public static String hubspotEntityItemLandingPages = "LANDING_PAGES";
	public static String hubspotEntityItemQuoteAssociations = "QUOTE_ASSOCIATIONS";
	public static String hubspotEntityItemMarketingEmails = "MARKETING_EMAILS";
	
	/**
	 * Every member is static, so an instance carries no state of its own.
	 */
	public HubspotProviderModel() {
		
	}
	
}
