package com.lorvotor.reportplus.datalayer;

/**
 * @mlconsiderinternal
 */
public class CategoryRankedColumn extends BaseRankedColumn
{
}
