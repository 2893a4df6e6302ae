/*
 * Holds the string keys and values the data engine shares: cache names and metadata keys, entity
 * and group type tags, data-source property names, parameter names, HTTP methods, export and
 * result format tokens, authentication modes and a few literal values. Every member is a public
 * static String without final, so any code can reassign one and all later readers see the new
 * value. Matching against these values is plain string comparison, so the exact spelling and case
 * of each value matter.
 */
package com.lorvotor.reportplus.datalayer.engine.util;

public class EngineConstants {

	public static String appName = "Reveal";

	/**
	 * The cache root, the metadata file name and the five category names below are distinct
	 * strings, so no two categories share a value.
	 */
	public static String cacheRoot = "RevealCache";
	
	public static String cacheMetadataFilename = "RevealCacheMetadata";

	public static String datasetCacheCategory = "dataset";
	
	public static String downloadCacheCategory = "download";

	public static String dataCacheCategory = "data";

	public static String excelCacheCategory = "excel";

	public static String tempCacheCategory = "tempFiles";

	/**
	 * Key strings for cache metadata entries come first, then two cache-type strings;
	 * "MicrosoftSQLite" and "SQLite" differ only by a prefix, so a match must use the whole value.
	 */
	public static String cacheVersionKey = "cacheVersion";
	
	public static String cacheTypeKey = "cacheType";
	
	public static String isCacheEncryptedKey = "isCacheEncrypted";

	public static String microsoftSQLiteCache = "MicrosoftSQLite";

	public static String sqliteCache = "SQLite";
	
    /**
     * These entity-item tags share an upper-case, hyphenated, prefixed form, and each value is
     * unique within the group.
     */
    public static String marketoEntityItemEmails = "MARKETO-EMAILS";
	
	public static String marketoEntityItemFiles = "MARKETO-FILES";
	
	public static String marketoEntityItemFolders = "MARKETO-FOLDERS";
	
	public static String marketoEntityItemForms = "MARKETO-FORMS";
	
	public static String marketoEntityItemLists = "MARKETO-LISTS";
	
	public static String marketoEntityItemStaticLists = "MARKETO-STATIC-LISTS";
	
	public static String marketoEntityItemEmailTemplates = "MARKETO-EMAIL-TEMPLATES";
	
	public static String marketoEntityItemPrograms = "MARKETO-PROGRAMS";
	
	public static String marketoEntityItemActivities = "MARKETO-ACTIVITIES";
	
	public static String marketoEntityItemActivityTypes = "MARKETO-ACTIVITY-TYPES";
	
	public static String marketoEntityItemCampaigns = "MARKETO-CAMPAIGNS";
	
	public static String marketoEntityItemLeads = "MARKETO-LEADS";
	
	/**
	 * These tags follow the same upper-case hyphen style, but the workgroup value is singular
	 * while the data-catalog value is plural, so copy values exactly rather than by pattern.
	 */
	public static String ssrsFolderEntityItemType = "TYPE-FOLDER-ENTITY";
	
	public static String entityItemType = "TYPE-ENTITY";
	
	public static String entitiesGroupId = "GROUP-ENTITIES";
	
	public static String athenaWorkgroups = "ATHENA-WORKGROUP";
	
	public static String athenaDataCatalogs = "ATHENA-DATACATALOGS";
	
	/**
	 * The property names from here on mix casing styles (Url, CUBE_NAME, Result-Type,
	 * _rpUseAnonymousAuthentication), and nothing here normalises them, so each must be used with
	 * its exact spelling.
	 */
	public static String publicLinkId = "PublicLinkId";
	
	public static String urlPropertyName = "Url";
	
	public static String methodPropertyName = "Method";
	
	public static String hostPropertyName = "Host";
	
	public static String portPropertyName = "Port";
	
	public static String databasePropertyName = "Database";
	
	public static String sheetPropertyName = "Sheet";
	
	public static String dataType = "DataType";
	
	public static String ssasCubePropertyName = "CUBE_NAME";
	
	public static String ssasCatalogPropertyName = "CATALOG_NAME";
	
	public static String catalogPropertyName = "Catalog";
	
	public static String cubePropertyName = "Cube";
	
	public static String renderModePropertyName = "RPRenderMode";
	
	public static String displayNamePropertyName = "DisplayName";
	
	public static String procedurePropertyName = "Procedure";
	
	public static String functionPropertyName = "Function";
	
	public static String schemaPropertyName = "Schema";
	
	public static String subsiteIdPropertyName = "SubsiteId";
	
	public static String entityPropertyName = "Entity";
	
	public static String longLoadTimePropertyName = "HasLongLoadTime";
	
	public static String accountIdPropertyName = "AccountId";
	
	public static String gaProfileIdPropertyName = "ProfileId";
	
	public static String locationPropertyName = "Location";
	
	public static String useAnonymousAuthentication = "_rpUseAnonymousAuthentication";
	
	public static String usePreemptiveAuthentication = "_rpUsePreemptiveAuthentication";
	
	public static String servicePropertyName = "SERVICE_NAME";
	
	public static String sidPropertyName = "SID";
	
	public static String resultTypePropertyName = "Result-Type";
	
	public static String dsParametersPropertyName = "Parameters";
	
	public static String contentTypePropertyName = "Content-Type";
	
	public static String bodyPropertyName = "Body";
	
	public static String headersPropertyName = "Headers";
	
	public static String fileTypePropertyName = "FileType";
	
	public static String isAssetPropertyName = "IsAsset";
	
	public static String isImagePropertyName = "IsImage";
	
	public static String identifierPropertyName = "Identifier";
	
	public static String pathPropertyName = "Path";
	
	public static String itemTypePropertyName = "ItemType";
	
	public static String webUrlPropertyName = "WebUrl";
	
	public static String listIdPropertyName = "ListId";
	
	public static String listUrlPropertyName = "ListUrl";
	
	public static String listItemIdPropertyName = "ListItemId";
	
	public static String listItemUrlPropertyName = "ListItemUrl";
	
	public static String assetContentTypePropertyName = "AssetContentType";
	
	public static String isLibraryPropertyName = "IsLibrary";
	
	public static String isFolderPropertyName = "IsFolder";
	
	public static String folderRelativePathPropertyName = "FolderRelativePath";
	
	public static String authenticationMethodPropertyName = "AuthenticationMethod";
	
	/**
	 * From here several values are lower camel case (customerId, region, workgroup) while Table
	 * and Organization start with a capital, so go by the value and not the field name.
	 */
	public static String customerIdPropertyName = "customerId";
	
	public static String managerCustomerIdPropertyName = "managerCustomerId";
	
	public static String datacatalogPropertyName = "dataCatalog";
	
	public static String regionPropertyName = "region";
	
	public static String workgroupPropertyName = "workgroup";
	
	public static String outputLocationPropertyName = "outputLocation";
	
	public static String tablePropertyName = "Table";
	
	public static String bqProjectId = "projectId";
	
	public static String bqDatasetId = "datasetId";
	
	public static String bqProjectName = "projectName";
	
	public static String orgPropertyName = "Organization";
	
	public static String modePropertyName = "Mode";
	
	public static String accountNamePropertyName = "AccountName";
	
	public static String reportIdPropertyName = "ReportId";
	
	public static String isReportPropertyName = "IsReport";
	
	public static String remoteAgentPropertyName = "agentId";
	
	public static String isOutputParameterPropertyName = "IsOutputParameter";
	
	public static String rPCustomQuery = "RPCustomQuery";
	
	public static String paramSeparator = "Separator";

	public static String paramEncoding = "Encoding";

	public static String paramDateFormat = "DateFormat";

	public static String paramFromDate = "From";

	public static String paramToDate = "To";

	/**
	 * Unlike its neighbours this field is named in upper snake case, yet it is a mutable String
	 * like the rest.
	 */
	public static String PIVOT_TABLE_SOURCE_DATA_REQUEST = "pivotTableSourceDataRequest";

	/**
	 * These hold the same values as paramFromDate and paramToDate, so either field of a pair
	 * matches the same parameter key.
	 */
	public static String lK_ParamFromDate = "From";

	public static String lK_ParamToDate = "To";

	/**
	 * HTTP method tokens, in the upper case the HTTP standard uses for method names.
	 */
	public static String httpMethodGet = "GET";

	public static String httpMethodPost = "POST";

	public static String httpMethodPut = "PUT";

	/**
	 * exportFormatExcel equals resultTypeXLSX and exportFormatCsv equals resultTypeCSV, so a value
	 * alone cannot tell an export format from a result type.
	 */
	public static String exportFormatExcel = "xlsx";

	public static String exportFormatPowerPoint = "pptx";

	public static String exportFormatPDF = "pdf";

	public static String exportFormatImage = "img";

	public static String exportFormatCsv = "csv";

	/**
	 * The delimiter is three characters: a space, a box-drawing horizontal line and a space;
	 * splitting on the middle character alone would leave the spaces on the parts.
	 */
	public static String adHocHierarchyLabelDelimiter = " ─ ";

	/**
	 * Lower-case true and false, the same text Boolean.toString produces, so these compare equal
	 * to String.valueOf of a boolean.
	 */
	public static String TRUE = "true";

	public static String FALSE = "false";

	/**
	 * xls and xlsx are distinct values, so a check for one never matches the other.
	 */
	public static String resultTypeJSON = "json";
	
	public static String resultTypeCSV = "csv";

	public static String resultTypeTSV = "tsv";

	public static String resultTypeXLS = "xls";

	public static String resultTypeXLSX = "xlsx";

	public static String authenticationMode_OFFICE365 = "Office365";

	public static String authenticationMode_WINDOWS = "Windows";

	public static String sharepointSiteItemType = "Site";

	public static String sharepointListItemType = "List";

	/**
	 * These parameter names begin with a dollar sign, and the sign is part of the value that must
	 * match.
	 */
	public static String paramDateFilterFrom = "$dateFilterFrom";

	public static String paramDateFilterTo = "$dateFilterTo";

	/**
	 * The two connection option names keep the capitalisation written here.
	 */
	public static String msSqlTrustServerCertificate = "TrustServerCertificate";

	public static String msSqlEncrypt = "Encrypt";
	
	public static String booleanDataTypeField = "boolean";
	
	public static String normalizedDataTypePropertyName = "NormalizedDataType";
	
	/**
	 * The two literals are joined when the class is initialised, so the value is Dashboard.json.
	 */
	public static String dashboardFileName = "Dashboard." + "json";

}
