/*
 * Redshift SQL client reusing the Postgres client's behavior unchanged.
 */
package com.lorvotor.reportplus.datalayer.providers.redshift;

import com.lorvotor.reportplus.datalayer.providers.postgres.PostgresSqlClient;

public class RedshiftClient extends PostgresSqlClient {
}
