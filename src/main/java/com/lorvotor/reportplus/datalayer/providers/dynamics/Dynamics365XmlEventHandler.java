/*
 * Turns a Dynamics XML entity response into row records, one callback per opening tag, text node
 * and closing tag. Each b:Entity opens a fresh record and type map; key/value pairs fill the
 * record as their closing tags arrive, and the entity's closing tag hands the record to
 * parseRecordToRow. The i:type on c:value picks how a value is read: lookups take their b:Name,
 * money takes the nested b:Value, and formatted option set values replace raw ones. Total count,
 * paging cookie and more-records flag go to the inherited setters.
 */
package com.lorvotor.reportplus.datalayer.providers.dynamics;

import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.datalayer.IDataLoader;
import com.lorvotor.reportplus.datalayer.IDataRow;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.TableSchemaColumn;

import java.util.ArrayList;
import java.util.HashMap;

public class Dynamics365XmlEventHandler extends DynamicsXmlEventHandler {
    /**
     * Set from the b:TotalRecordCountLimitExceeded text while reading the response.
     */
    private boolean _totalRCLExceeded;

    public boolean setTotalRCLExceeded(boolean value) {
        _totalRCLExceeded = value;
        return value;
    }

    public boolean getTotalRCLExceeded() {
        return _totalRCLExceeded;
    }

    /*
b:Entity
    b:Attributes
      b:KeyValuePairOfstringanyType
        c:key (actual value)
        c:value (actual value)
          i:type (b:EntityReference)
      b:KeyValuePairOfstringstring
        c:key
        b:value

or for lookup
b:Entity
  b:Attributes
    b:KeyValuePairOfstringanyType
      c:key
      c:value
        b:Id
        b:LogicalName
        b:Name

or for money:

b:Entity
  b:Attributes
      b:KeyValuePairOfstringanyType
        c:key (leadsourcecode_money)
        c:value (actual value of leadsourcecode as money)
          b:Value
     b:KeyValuePairOfstringstring
        c:Key
        b:Value
*/
    boolean _readingAttributes = false;
    /**
     * Together with _readingAttributes these flag being inside an any-type pair, a string-string
     * pair, an entity reference value or a money value; startElement raises them and endElement or
     * readTextValue lowers them.
     */
    boolean _readingFormattedValues = false;
    boolean _readingName = false;
    boolean _readingMoney = false;
    /**
     * Maps each attribute key of the current entity to its i:type text; created at b:Entity start
     * and set to null at its end.
     */
    protected HashMap _metadata;

    public Dynamics365XmlEventHandler(IDataLoader dataLoader, ArrayList<TableSchemaColumn> schema, IDataRow row, int totalRows, int totalRowsToRetrieve, boolean bindingSchemaExists) {
        super(dataLoader, schema, row, totalRows, totalRowsToRetrieve, bindingSchemaExists);
    }

    public void startElement(String elementName, HashMap attributes) {
        boolean setElement = true;

        if (elementName.equals("b:Entity")) {
            _metadata = new HashMap();
            _record = new HashMap();
        } else if (elementName.equals("b:KeyValuePairOfstringanyType")) {
            _readingAttributes = true;
        } else if (elementName.equals("b:KeyValuePairOfstringstring")) {
            _readingFormattedValues = true;
        } else if (elementName.equals("c:value")) {
            // A nil value clears _lastValue, so the pair's closing tag stores nothing for that
            // key, since setKeyValueRecord skips null values.
            if (attributes.containsKey("i:nil") && attributes.get("i:nil").equals("true")) {
                setElement = false;
                _lastValue = null;
            } else {
                if (_readingAttributes) {
                    Object type = attributes.get("i:type");

                    if (!NativeDataLayerUtility.isEmptyValue(type)) {
                        if (type.equals("b:EntityReference")) {
                            _readingName = true;
                        }

                        if (type.equals("b:Money")) {
                            _readingMoney = true;
                        }

                        // The type is keyed by the latest c:key text, so a pair's key element must
                        // come before its value.
                        _metadata.put(_lastKey, type);
                    }
                }
            }
        }

        if (setElement) {
            _parentElementName = elementName;
        } else {
            _parentElementName = null;
        }
    }

    public void endElement(String elementName) {
        if (elementName.equals("b:Entity")) {
            parseRecordToRow();
            _metadata = null;
        } else if (elementName.equals("b:KeyValuePairOfstringanyType")) {
            _readingAttributes = false;
        } else if (elementName.equals("b:KeyValuePairOfstringstring")) {
            _readingFormattedValues = false;
        } else if (elementName.equals("c:value")) {
            String typ = "";

            // A key with no recorded type gets an empty type, which matches neither special case
            // below.
            if (_metadata.containsKey(_lastKey)) {
                typ = (String) _metadata.get(_lastKey);
            }

            // A formatted option set value replaces the raw value stored under the same key
            // earlier in the entity.
            if (_readingFormattedValues && typ.equals("b:OptionSetValue")) {
                setKeyValueRecord(_record, _lastKey, _lastValue);
            } else if (_readingAttributes && !typ.equals("b:Money")) {
                setKeyValueRecord(_record, _lastKey, _lastValue);
            }

            _readingName = false;
        }
    }

    public void readTextValue(String text) {
        // Text is routed by the most recently opened element; a total count that cannot be parsed
        // becomes -1.
        if (_parentElementName.equals("b:TotalRecordCount")) {
            setRecordCount(NativeDataLayerUtility.toInt(text, -1));
        } else if (_parentElementName.equals("b:TotalRecordCountLimitExceeded")) {
            setTotalRCLExceeded(NativeDataLayerUtility.toBoolean(text));
        } else if (_parentElementName.equals("b:PagingCookie")) {
            setFetchPagingCookie(text);
        } else if (_parentElementName.equals("b:MoreRecords")) {
            setMoreRecords(NativeDataLayerUtility.toBoolean(text));
        } else if (_parentElementName.equals("b:Name")) {
            // Only a b:Name inside an entity reference value counts; its text becomes the value
            // stored for the lookup key.
            if (_readingName) {
                _lastValue = text;
            }
        } else if (_parentElementName.equals("c:key")) {
            _lastKey = text;
        } else if (_parentElementName.equals("c:value")) {
            _lastValue = text;
        } else if (_parentElementName.equals("b:Value")) {
            if (_readingMoney) {
                setKeyValueRecord(_record, _lastKey, text);
                _readingMoney = false;
            }
        }
    }

    /**
     * Converts by the recorded type of _lastKey, compared in lower case: i:type "b:Money" becomes
     * "b:money" and is stored as a double, an int type that fails to parse gives 0, and an
     * unmatched type such as "b:EntityReference" stays a string. A null key or value leaves the
     * record untouched.
     */
    private void setKeyValueRecord(HashMap record, String key, String value) {
        String valueType = (String) _metadata.get(_lastKey);

        if (key != null && value != null) {
            valueType = StringHelper.toLowerCaseInvariant(valueType);

            if (valueType.equals("int")) {
                record.put(key, NativeDataLayerUtility.toInt(value, 0));
            } else if (valueType.equals("long") || valueType.equals("decimal") || valueType.equals("float") || valueType.equals("double") || valueType.equals("money") || valueType.equals("b:money")) {
                record.put(key, NativeDataLayerUtility.toDouble(value));
            } else if (valueType.equals("boolean")) {
                record.put(key, NativeDataLayerUtility.toBoolean(value));
            } else {
                record.put(key, value);
            }
        }
    }
}
