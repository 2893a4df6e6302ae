package com.lorvotor.reportplus.datalayer.engine.xmla;

import com.lorvotor.reportplus.datalayer.XmlaMeasureColumn;

/**
 * A DataColumn implementation which represents the "(null)" values in Xmla data tables
 */
public class XmlaEmptyColumn extends XmlaMeasureColumn {
}
