/*
 * Property type that adds a metadata type and a primitive type to the named base property. The
 * constructor sets both to their defaults and then overwrites the metadata type with the argument.
 * The primitive type stays the string default until setPrimitiveType is called.
 */
package com.lorvotor.reportplus.datalayer.providers.dynamics;

/** 
 * Helper Object for Storing Metadata Primitive Property Types
*/
public class DynamicsPrimitivePropertyType extends DynamicsPropertyType
	{
		// Public Properties
		/** 
		 * The Type of metadata this type represents
		*/
		private DynamicsAttributeMetadataType _metadataType;
		public DynamicsAttributeMetadataType setMetadataType(DynamicsAttributeMetadataType value)
		{
			this._metadataType = value;
			return value;
		}
		public DynamicsAttributeMetadataType getMetadataType()
		{
			return this._metadataType;
		}

		/** 
		 * The Primitive Type
		*/
		private DynamicsPrimitivePropertyTypeEnum _primitiveType;
		public DynamicsPrimitivePropertyTypeEnum setPrimitiveType(DynamicsPrimitivePropertyTypeEnum value)
		{
			this._primitiveType = value;
			return value;
		}
		public DynamicsPrimitivePropertyTypeEnum getPrimitiveType()
		{
			return this._primitiveType;
		}

		public DynamicsPrimitivePropertyType(String name, DynamicsAttributeMetadataType metadataType)
		{
			super(name);
			// The default is written first but is immediately replaced by the argument, so a null
			// metadataType leaves the field null.
			this._metadataType = DynamicsAttributeMetadataType.__DEFAULT;
			this._primitiveType = DynamicsPrimitivePropertyTypeEnum.__DEFAULT;
			this.setMetadataType(metadataType);
		}
	}
