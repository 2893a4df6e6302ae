package com.lorvotor.controls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import org.junit.jupiter.api.Test;

class NativeNullableUtilityTest
{
	@Test
	void bothFamiliesKnowTheOneWrappedNull()
	{
		// Column labels hold the data layer's wrapped null; readers unwrap them with either family
		Object label = NativeDataLayerUtility.wrapNull(null);
		assertTrue(NativeNullableUtility.isNull(label));
		assertNull(NativeNullableUtility.unwrapNull(label));
		assertEquals("a", NativeNullableUtility.unwrapNull(NativeDataLayerUtility.wrapNull("a")));

		// Maps, lists and statement parameters keep a plain null
		assertNull(NativeNullableUtility.wrapNull(null));
		assertTrue(NativeDataLayerUtility.isNull(NativeNullableUtility.wrapNull(null)));
	}
}
