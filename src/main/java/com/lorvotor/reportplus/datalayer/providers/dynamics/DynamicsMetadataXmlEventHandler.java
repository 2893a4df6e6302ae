/*
 * Push-parser handler that turns a metadata response for one entity into attribute objects, schema
 * columns and many-to-one relationships. The constructor picks element and attribute names for the
 * namespace-prefixed online format or the plain on-premises format. It also fetches or creates the
 * entity's DynamicsEntityMetadata in the shared map. startElement sets read flags and records the
 * current element name, readTextValue stores text according to that name and the flags, and
 * endElement commits the finished attribute, option or relationship and clears per-item state.
 * Closing the ManyToOneRelationships element sets stopped. parserFinished must run last to attach
 * the collected attributes and filtered relationships to the entity metadata.
 */
package com.lorvotor.reportplus.datalayer.providers.dynamics;

/** 
 * Xml Event Handler for handling the results of a Metadata Request
*/
public class DynamicsMetadataXmlEventHandler extends com.lorvotor.controls.XmlPushEventHandler
	{
		// Internal Storage Members
		/** 
		 * Flag if we are processing Online/OnPrem Format
		*/
		boolean _isOnline;

		/** 
		 * The Entity We are Reading Metadata for
		*/
		String _entityName;

		/** 
		 * The Entity Metadata Dictionary
		*/
		java.util.HashMap _entitiesMetadata;

		/** 
		 * The Metadata object we are currently reading
		*/
		DynamicsAttributeMetadata _am;

		/** 
		 * The AttributeOptionValue we are currently reading
		*/
		DynamicsAttributeOptionValue _optionValue;

		/** 
		 * The Locality Label we are currently reading
		*/
		DynamicsLocLabel _userLocLabel;

		// Read Flags
		/** 
		 * Flag if we are reading ATT Metadata
		*/
		boolean _readingAttMetadata;

		/** 
		 * Flag if we are reading Display Name
		*/
		boolean _readingDisplayName;

		/** 
		 * Flag if we are reading Option Metadata
		*/
		boolean _readingOptionMetadata;

		/** 
		 * Flag if reading User Locality Label
		*/
		boolean _readingUserLocLabel;

		/**
		 * Set when the ManyToOneRelationships element opens and never cleared in this class. After
		 * that, elements are only handled as relationship data.
		 */
		boolean _readingManyToOneRelation;

		/**
		 * True once AttributeType text has been read for the current attribute. It is reset each
		 * time a new attribute element opens.
		 */
		boolean _hasAttributeType;

		/** 
		 * Name of the element currently being read
		*/
		String _nodeElementName;

		/**
		 * Value of the attribute's type XML attribute with any "d:" or "b:" prefix removed, or
		 * null when absent. It decides the metadata type code of the new
		 * DynamicsAttributeMetadata.
		 */
		String _attributeXsiType;

		/**
		 * Element name that marks one option entry: "StateOption", "StatusOption" or "Option",
		 * chosen from the current attribute's type code.
		 */
		String _optionElementType;

		/**
		 * Referenced entity and referencing attribute text for the relationship being read. Both
		 * are cleared after each relationship element closes.
		 */
		String _referencedEntity;

		String _referencingAttribute;

		/**
		 * Display name, logical name and AttributeType text of the current attribute. All three
		 * are cleared when that attribute ends, so they never leak into the next one.
		 */
		String _displayName;

		String _logicalName;

		String _columnType;

		java.util.ArrayList _manyToOneRelationships;

		/** 
		 * The List of Attributes
		*/
		java.util.ArrayList _entityattributes;

		// Depending on Online/Onprem element ids have namespace prefixes
		String _attributeMetadataId;

		String _logicalNameId;

		String _attributeTypeId;

		String _isValidForReadId;

		String _attributeOfId;

		String _optionMetadataId;

		String _valueId;

		String _userLocalizedLabelId;

		String _labelId;

		String _manyToOneRelationshipsId;

		String _attributeXsiTypeId;

		String _displayNameId;

		/**
		 * Learned from the data rather than fixed: the name of the first child element seen inside
		 * ManyToOneRelationships. Its closing tag marks the end of each relationship.
		 */
		String _manyToOneElementId;

		// Public Properties
		// Properties for retaining read entity metadata
		private DynamicsEntityMetadata _entityMetadata;
		public DynamicsEntityMetadata setEntityMetadata(DynamicsEntityMetadata value)
		{
			this._entityMetadata = value;
			return value;
		}
		public DynamicsEntityMetadata getEntityMetadata()
		{
			return this._entityMetadata;
		}

		private boolean _loadSchema;
		public boolean setLoadSchema(boolean value)
		{
			this._loadSchema = value;
			return value;
		}
		public boolean getLoadSchema()
		{
			return this._loadSchema;
		}

		private java.util.ArrayList<com.lorvotor.reportplus.datalayer.TableSchemaColumn> _schema;
		public java.util.ArrayList<com.lorvotor.reportplus.datalayer.TableSchemaColumn> setSchema(java.util.ArrayList<com.lorvotor.reportplus.datalayer.TableSchemaColumn> value)
		{
			this._schema = value;
			return value;
		}
		public java.util.ArrayList<com.lorvotor.reportplus.datalayer.TableSchemaColumn> getSchema()
		{
			return this._schema;
		}

		/**
		 * A null entityMetadata map is replaced inside getEntityMetadataInstance by a new map held
		 * only by this handler, so the caller's reference does not see the entry.
		 */
		public DynamicsMetadataXmlEventHandler(boolean isOnline, String entityName, java.util.HashMap entityMetadata)
		{
			this._isOnline = isOnline;
			this._readingAttMetadata = false;
			this._entityName = entityName;
			this._entitiesMetadata = entityMetadata;
			this._manyToOneElementId = null;

			this._entityattributes = new java.util.ArrayList();
			this._manyToOneRelationships = new java.util.ArrayList();

			this.setEntityMetadata(this.getEntityMetadataInstance(entityName));
			this.setSchema(new java.util.ArrayList<com.lorvotor.reportplus.datalayer.TableSchemaColumn>());
			// Defaults to true, so schema columns are built unless a caller turns this off before
			// parsing starts.
			this.setLoadSchema(true);

			if (this._isOnline)
			{
				this._attributeMetadataId = "d:AttributeMetadata";
				this._displayNameId = "d:DisplayName";
				this._logicalNameId = "d:LogicalName";
				this._attributeTypeId = "d:AttributeType";
				this._isValidForReadId = "d:IsValidForRead";
				this._attributeOfId = "d:AttributeOf";
				this._optionMetadataId = "d:OptionMetadata";
				this._valueId = "d:Value";
				this._userLocalizedLabelId = "b:UserLocalizedLabel";
				this._labelId = "b:Label";
				this._manyToOneRelationshipsId = "d:ManyToOneRelationships";
				// Online responses prefix metadata elements with "d:" and label elements with
				// "b:", and carry the type in "i:type".
				this._attributeXsiTypeId = "i:type";
			}
			else
			{
				this._attributeMetadataId = "Attribute";
				this._displayNameId = "DisplayName";
				this._logicalNameId = "LogicalName";
				this._attributeTypeId = "AttributeType";
				this._isValidForReadId = "ValidForRead";
				this._attributeOfId = "AttributeOf";
				this._optionMetadataId = "Options";
				this._valueId = "Value";
				this._userLocalizedLabelId = "UserLocLabel";
				this._labelId = "Label";
				this._manyToOneRelationshipsId = "ManyToOneRelationships";
				// On-premises names are unprefixed and the type is read from "xsi:type". Option
				// entries in this format are recognised by _optionElementType.
				this._attributeXsiTypeId = "xsi:type";
			}
		}

		public void startElement(String name, java.util.HashMap attributes)
		{
			// Invoked at the start of an Element
			if(name.equals(this._attributeMetadataId))
			{
				// We have a new AttributeMetadata Object
				this._readingAttMetadata = true;
				// Per-attribute type state is reset here, so an attribute without a type XML
				// attribute does not inherit the previous one's type.
				this._attributeXsiType = null;
				this._hasAttributeType = false;

				if (attributes.containsKey(this._attributeXsiTypeId))
				{
					this._attributeXsiType = (String)attributes.get(this._attributeXsiTypeId);
					if (this._attributeXsiType != null)
					{
						// Only the prefix is removed: a value such as "d:Foo" or "b:Foo" becomes
						// "Foo" before it is passed to the metadata constructor.
						this._attributeXsiType = this._attributeXsiType.replace("d:", "");
						this._attributeXsiType = this._attributeXsiType.replace("b:", "");
					}
				}

				// "TEMP" is a placeholder logical name; the real one is set when the element
				// closes, and only if the attribute is not skipped. Options start empty and
				// AttributeOf starts as "".
				this._am = new DynamicsAttributeMetadata("TEMP", this._attributeXsiType);
				this._am.setOptions(new java.util.ArrayList());
				this._am.setAttributeOf("");

				// State and status attributes wrap their options in differently named elements, so
				// the name to match is chosen here from the type code.
				if (this._am.getMetadataTypeCode() == DynamicsAttributeMetadataType.DCRMSTATE_ATTRIBUTE_METADATA)
				{
					this._optionElementType = "StateOption";
				}
				else if (this._am.getMetadataTypeCode() == DynamicsAttributeMetadataType.DCRMSTATUS_ATTRIBUTE_METADATA)
				{
					this._optionElementType = "StatusOption";
				}
				else
				{
					this._optionElementType = "Option";
				}
			}
			else if (this._readingAttMetadata)
			{
				// We are currently reading an AttributeMetadata Object
				this._nodeElementName = name;
				// Every element inside an attribute becomes _nodeElementName, which readTextValue
				// uses to route text. A UserLocalizedLabel counts only inside an option or the
				// display name. An online option counts only when it has no "i:type" or its type
				// contains _optionElementType; on-premises options always count.
				if(name.equals(this._displayNameId))
					this._readingDisplayName = true;
				else if (this._readingOptionMetadata && name.equals(this._userLocalizedLabelId) || this._readingDisplayName && name.equals(this._userLocalizedLabelId))
					this._readingUserLocLabel = true;
				else if(this._isOnline && name.equals(this._optionMetadataId) || !this._isOnline && name.equals(this._optionElementType))
					this._readingOptionMetadata = !this._isOnline || !attributes.containsKey("i:type") || ((String)attributes.get("i:type")).contains(this._optionElementType);
			}
			else if(name.equals(this._manyToOneRelationshipsId))
				this._readingManyToOneRelation = true;
			else if (this._readingManyToOneRelation)
			{
				// Only the first child name is kept, so every later relationship must use the same
				// element name for its end to be detected.
				if (this._manyToOneElementId == null)
					this._manyToOneElementId = name;
				this._nodeElementName = name;
			}
		}

		public void endElement(String name)
		{
			// Invoked at the End of an Element
			if (this._readingAttMetadata)
			{
				// We are currently reading an AttributeMetadata Object
				if (name.equals(this._attributeMetadataId))
				{
					// End Attribute Metadata Element
					if (!this._hasAttributeType)
						this._am.setAttributeOf("");

					// Schema columns are built before the skip check below, so a skipped attribute
					// can still appear as a column.
					if (this.getLoadSchema())
					{
						// Prefers the AttributeType text. Without it, the type code's type string
						// is used with "AttributeMetadata" removed; a string
						// "FooAttributeMetadata" would become "Foo".
						String columnTypeString = this._columnType == null ? DynamicsAttributeMetadata.getTypeStringForType(this._am.getMetadataTypeCode()).replace("AttributeMetadata", "") : this._columnType;

						// Save schema information
						com.lorvotor.reportplus.dashboardmodel.DashboardDataType columnType = com.lorvotor.reportplus.datalayer.providers.dynamics.DynamicsUtility.getProviderColumnType(columnTypeString);

						// Check for special columns
						String columnId = com.lorvotor.reportplus.datalayer.providers.dynamics.DynamicsUtility.getSpecialColumnName(this._logicalName);
						// The display name falls back to the special-column id when no localized
						// label was read.
						String columnDisplayName = this._displayName == null ? columnId : this._displayName;

						// Create the actual schema column object
						com.lorvotor.reportplus.datalayer.TableSchemaColumn columnMetadata = new com.lorvotor.reportplus.datalayer.TableSchemaColumn(columnId, columnDisplayName, columnType);
						// A column named "isprivate" is kept out of the schema, but it can still
						// be added to the attribute list below.
						if (!columnId.equals("isprivate"))
							this.getSchema().add(columnMetadata);
					}

					// The skip rule decides only whether the attribute object joins the entity's
					// attribute list.
					if (!com.lorvotor.reportplus.datalayer.providers.dynamics.DynamicsUtility.shouldSkipEntityAttribute(this._entityName, this._logicalName))
					{
						// Update Display Name if available
						this._am.setDisplayName(this._displayName == null ? this._logicalName : this._displayName);
						this._am.setLogicalName(this._logicalName);

						// Add the attribute object to the list
						this._entityattributes.add(this._am);
					}

					// End Reading Flag
					this._readingAttMetadata = false;

					// Clear values
					this._am = null;
					this._columnType = null;
					this._logicalName = null;
					this._displayName = null;
				}
				else if (this._isOnline && name.equals(this._optionMetadataId) || !this._isOnline && name.equals(this._optionElementType))
				{
					// End read of OptionMetadata (Select List Value)
					if (this._optionValue != null && this._userLocLabel != null)
						this._am.getOptions().add(new DynamicsAttributeOption(this._optionValue, this._userLocLabel));

					// An option is stored only when both its value and its label were read. Both
					// are reset so a partial option cannot pair with the next one.
					this._optionValue = null;
					this._userLocLabel = null;
					this._readingOptionMetadata = false;
				}
				else if(name.equals(this._userLocalizedLabelId))
					this._readingUserLocLabel = false;
				else if(name.equals(this._displayNameId))
					this._readingDisplayName = false;
			}
			else if (this._readingManyToOneRelation && name.equals(this._manyToOneElementId))
			{
				// A relationship is kept only if both fields were read. The fields are then
				// cleared for the next relationship.
				DynamicsManyToOneRelationship rel = new DynamicsManyToOneRelationship(this._referencedEntity, this._referencingAttribute);
				if (rel.referencedEntity != null && rel.referencingAttribute != null)
					this._manyToOneRelationships.add(rel);

				this._referencedEntity = null;
				this._referencingAttribute = null;
			}
			else if(this._readingManyToOneRelation && name.equals(this._manyToOneRelationshipsId))
				this.stopped = true;
		}

		/**
		 * Text is routed by the current element name. Relationship fields are accepted under the
		 * unprefixed, "b:" or "d:" element names regardless of format.
		 */
		public void readTextValue(String text)
		{
			// Invoked After the Start Element and before the End Element
			if(this._readingAttMetadata)
			{
				// We are currently reading an AttributeMetadata Object So Handle Values
				// Check the Current Element Name
				if (this._nodeElementName.equals(this._attributeTypeId))
				{
					this._hasAttributeType = true;
					// Raw AttributeType text becomes the column type string at the end of the
					// attribute, taking precedence over the type derived from the type code.
					this._columnType = text;
				}
				else if (this._nodeElementName.equals(this._attributeOfId))
					this._am.setAttributeOf(text);
				else if (this._nodeElementName.equals(this._isValidForReadId))
					this._am.setValidForRead(text.equals("true"));
				else if (this._readingOptionMetadata && this._nodeElementName.equals(this._valueId))
					this._optionValue = new DynamicsAttributeOptionValue(text);
				else if (this._readingOptionMetadata && this._readingUserLocLabel && this._nodeElementName.equals(this._labelId))
					this._userLocLabel = new DynamicsLocLabel(text);
				else if (this._readingDisplayName && this._readingUserLocLabel && this._nodeElementName.equals(this._labelId))
				{
					// Reached only for the Label under DisplayName's UserLocalizedLabel. It
					// updates the attribute immediately and is reused when the attribute closes.
					this._displayName = text;
					this._am.setDisplayName(this._displayName);
				}
				else if (this._nodeElementName.equals(this._logicalNameId))
					this._logicalName = text;
			}
			else if (this._readingManyToOneRelation && (this._nodeElementName.equals("ReferencedEntity") || this._nodeElementName.equals("b:ReferencedEntity") || this._nodeElementName.equals("d:ReferencedEntity")))
				this._referencedEntity = text;
			else if (this._readingManyToOneRelation && (this._nodeElementName.equals("ReferencingAttribute") || this._nodeElementName.equals("b:ReferencingAttribute") || this._nodeElementName.equals("d:ReferencingAttribute")))
				this._referencingAttribute = text;
		}

		public void parserFinished()
		{
			// Replaces the entity's attribute list with this parse's list. A shared instance from
			// an earlier parse of the same entity is overwritten, not merged.
			this.getEntityMetadata().setAttributes(this._entityattributes);

			// Remove polymorphic relationships
			this._manyToOneRelationships = com.lorvotor.reportplus.datalayer.providers.dynamics.DynamicsUtility.removePolymorphicRelationships(this._manyToOneRelationships);
			// The list with polymorphic relationships removed replaces the field before it is
			// stored on the entity.
			this.getEntityMetadata().setManyToOneRelationships(this._manyToOneRelationships);
		}

		/** 
		 * Gets the appropriate DynamicsEntityMetadata Instance, creating it if missing
		 
		 @param entityName The entityName
		 @return The Entity Metadata Instance
		*/
		private DynamicsEntityMetadata getEntityMetadataInstance(String entityName)
		{
			// Creates a private map when none was supplied, so the lookup below cannot fail on
			// null.
			if (this._entitiesMetadata == null)
				this._entitiesMetadata = new java.util.HashMap();

			// An existing instance is returned, so handlers for the same entity name fill the same
			// object.
			if (this._entitiesMetadata.containsKey(entityName))
				return (DynamicsEntityMetadata)this._entitiesMetadata.get(entityName);

			this._entitiesMetadata.put(entityName, new DynamicsEntityMetadata(entityName));
			return (DynamicsEntityMetadata)this._entitiesMetadata.get(entityName);
		}
	}
