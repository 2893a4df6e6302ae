/*
 * Builds small DataColumn and InMemoryDataTable inputs by hand, sorts them with Sorter, and passes
 * columns and authentication objects through JSON text and back. roundTrip makes each check see
 * only what survives serialization to text.
 */
package com.lorvotor.reportplus.datalayer;

import static org.junit.jupiter.api.Assertions.*;

import com.lorvotor.reportplus.dashboardmodel.DashboardDataType;
import com.lorvotor.reportplus.datalayer.engine.Sorter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/**
 * The first commit's Sorter and DataColumn JSON form, over NativeDataLayerUtility's sort mappings
 * and JSON helpers, and the JSON form of the authentications.
 */
public class DataColumnSortAndJsonTest {

	@Test
	public void sorterAppliesTheKeysInOrder() {
		// A string column keeps its cells in labels, while a number column keeps them in values.
		DataColumn names = new DataColumn("name", "Name", DashboardDataType.STRING1);
		names.labels = new Object[] {"b", "a", "b", "a"};
		DataColumn values = DataColumn.createWithValues("value", "Value", DashboardDataType.NUMBER, new double[] {1, 2, 3, 4});
		ArrayList columns = new ArrayList();
		columns.add(names);
		columns.add(values);
		// A four-row table over both columns, so sorting must move the labels and values together.
		InMemoryDataTable table = new InMemoryDataTable(columns, 4, false, false);

		// name ascending first, then value descending
		Sorter.sort(table, new int[] {Sorter.Sort_Asc, Sorter.Sort_Desc}, new int[] {0, 1});

		// Rows (b,1), (a,2), (b,3), (a,4): the a rows sort by value descending to 4, 2 and the b
		// rows to 3, 1.
		assertArrayEquals(new Object[] {"a", "a", "b", "b"}, names.labels);
		assertArrayEquals(new double[] {4, 2, 3, 1}, values.values);
	}

	@Test
	public void columnsSurviveTheJsonText() {
		// A cleared UTC calendar has zero milliseconds, so the instant survives a form that keeps
		// only whole fields.
		Calendar date = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		date.clear();
		date.set(2024, Calendar.MARCH, 5, 10, 20, 30);
		DataColumn dates = new DataColumn("d", "D", DashboardDataType.DATE);
		// The second cell is null and must still read back as null.
		dates.labels = new Object[] {date, null};
		DataColumn numbers = DataColumn.createWithValues("n", "N", DashboardDataType.NUMBER, new double[] {1.5, Double.NaN});

		// Each column is rebuilt from the map that came back from the text.
		DataColumn datesBack = new DataColumn(roundTrip(dates.toJson()));
		DataColumn numbersBack = new DataColumn(roundTrip(numbers.toJson()));

		// Only the instant is compared, not the whole Calendar object.
		assertEquals(date.getTimeInMillis(), ((Calendar)datesBack.labels[0]).getTimeInMillis());
		assertNull(datesBack.getValue(1));
		assertEquals(1.5, numbersBack.values[0]);
		// NaN must survive the text form as NaN.
		assertTrue(Double.isNaN(numbersBack.values[1]));
	}

	@Test
	public void authenticationsSurviveTheJsonText() {
		// fromJson must choose the right subclass from the JSON, or the cast throws.
		AuthenticationKeyPair keyPair = (AuthenticationKeyPair)AuthenticationInfo.fromJson(roundTrip(new AuthenticationKeyPair("ann", "KEY").toJson()));
		AuthenticationMicrosoftEntraID entraId = (AuthenticationMicrosoftEntraID)AuthenticationInfo.fromJson(roundTrip(new AuthenticationMicrosoftEntraID("tenant", "client", "secret").toJson()));
		AuthenticationPersonalAccessToken pat = (AuthenticationPersonalAccessToken)AuthenticationInfo.fromJson(roundTrip(new AuthenticationPersonalAccessToken("tok").toJson()));
		AuthenticationAws aws = (AuthenticationAws)AuthenticationInfo.fromJson(roundTrip(new AuthenticationAws("akid", "sk", "st").toJson()));

		assertEquals("ann", keyPair.getUser());
		assertEquals("KEY", keyPair.getPrivateKey());
		assertEquals("tenant", entraId.getTenantId());
		assertEquals("client", entraId.getClientId());
		assertEquals("secret", entraId.getClientSecret());
		assertEquals("tok", pat.getToken());
		assertEquals("akid", aws.getKey());
		assertEquals("sk", aws.getSecret());
		assertEquals("st", aws.getSessionToken());
	}

	/**
	 * The error handler is null in both directions.
	 */
	private static HashMap roundTrip(HashMap json) {
		String text = NativeDataLayerUtility.serializeToJson(json, null);
		return NativeDataLayerUtility.deserializeFromJson(text, null);
	}
}
