<?xml version="1.0" encoding="UTF-8"?>
<!-- Migrates a legacy file (elements in no namespace) to the current namespace; all else is copied. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template match="*[namespace-uri() = '']">
		<xsl:element name="{local-name()}" namespace="http://www.lorvotor.com/2015/ReportPlusThumbnail">
			<xsl:apply-templates select="@*|node()"/>
		</xsl:element>
	</xsl:template>
	<xsl:template match="@*|node()">
		<xsl:copy>
			<xsl:apply-templates select="@*|node()"/>
		</xsl:copy>
	</xsl:template>
</xsl:stylesheet>
