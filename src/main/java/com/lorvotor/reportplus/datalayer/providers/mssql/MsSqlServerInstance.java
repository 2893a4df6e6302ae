/*
 * Holds one discovered SQL Server instance and merges instance records parsed from a text message
 * into an existing list. Records in the message are separated by ";;", and each is a ";"-separated
 * run of keys and values. Keys are matched in any letter case and set the matching field. A record
 * is added only if its instance-and-server key is not already in the list or earlier in the same
 * message, so the first one seen wins.
 */
package com.lorvotor.reportplus.datalayer.providers.mssql;

import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.controls.StringHelper;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class MsSqlServerInstance
{
    private String _ipAddress;

    /**
     * Each setter returns the value it assigns.
     */
    public String setIpAddress(String value)
    {
        return _ipAddress = value;
    }

    public String getIpAddress()
    {
        return _ipAddress;
    }

    private String _serverName;

    public String setServerName(String value)
    {
        return _serverName = value;
    }

    public String getServerName()
    {
        return _serverName;
    }

    private String _instanceName;

    public String setInstanceName(String value)
    {
        return _instanceName = value;
    }

    public String getInstanceName()
    {
        return _instanceName;
    }

    private String _np;

    public String setNp(String value)
    {
        return _np = value;
    }

    public String getNp()
    {
        return _np;
    }

    private String _rpc;

    public String setRpc(String value)
    {
        return _rpc = value;
    }

    public String getRpc()
    {
        return _rpc;
    }

    /**
     * Stays 0 when a record has no tcp entry.
     */
    private int _tcpPort;

    public int setTcpPort(int value)
    {
        return _tcpPort = value;
    }

    public int getTcpPort()
    {
        return _tcpPort;
    }

    private boolean _isClustered;

    public boolean setIsClustered(boolean value)
    {
        return _isClustered = value;
    }

    public boolean getIsClustered()
    {
        return _isClustered;
    }

    private String _version;

    public String setVersion(String value)
    {
        return _version = value;
    }

    public String getVersion()
    {
        return _version;
    }

    public static ArrayList serverInstanceListFromRawMessage(ArrayList instances, String rawMessageContents)
    {
        // A null list comes back as null, and an empty message returns the list unchanged.
        if (instances == null || rawMessageContents.length() == 0)
        {
            return instances;
        }

        // Seeded with every existing entry so the message can add only instances not yet listed;
        // the value 1 only marks presence.
        HashMap instanceLookup = new HashMap();

        for (int i = 0; i < instances.size(); i++)
        {
            MsSqlServerInstance serverInstance = (MsSqlServerInstance) instances.get(i);
            // lookup key: [instanceName\]serverName
            String instanceName = (serverInstance.getInstanceName() == null) ? "" : (serverInstance.getInstanceName() + "\\");
            instanceLookup.put(instanceName + serverInstance.getServerName(), 1);
        }

        String[] serverInstanceMessages = NativeStringUtility.split(rawMessageContents, ";;");

        for (int i1 = 0; i1 < serverInstanceMessages.length; i1++)
        {
            // Empty pieces, such as the one after a closing ";;", are skipped.
            if (serverInstanceMessages[i1].length() != 0)
            {
                String[] serverInstance1 = NativeStringUtility.split(serverInstanceMessages[i1], ";");
                MsSqlServerInstance serverInstanceObject = new MsSqlServerInstance();
                // The loop moves one token at a time and reads the value at j + 1 when a key
                // matches. For ServerName;DB1;InstanceName;INST1, the server becomes DB1 and the
                // instance INST1.
                for (int j = 0; j < serverInstance1.length; j++)
                {
                    switch (StringHelper.toLowerCaseInvariant(serverInstance1[j]))
                    {
                        case "servername":
                            serverInstanceObject.setServerName(serverInstance1[j + 1]);
                            break;
                        case "instancename":
                            serverInstanceObject.setInstanceName(serverInstance1[j + 1]);
                            break;
                        case "isclustered":
                            // Only a value equal to yes, in any letter case, sets true.
                            serverInstanceObject.setIsClustered(serverInstance1[j + 1].toLowerCase().equals("yes"));
                            break;
                        case "version":
                            serverInstanceObject.setVersion(serverInstance1[j + 1]);
                            break;
                        case "tcp":
                            // 1433 is passed as the fallback value for toInt and is SQL Server's
                            // default TCP port.
                            serverInstanceObject.setTcpPort(NativeDataLayerUtility.toInt(serverInstance1[j + 1], 1433));
                            break;
                        case "np":
                            serverInstanceObject.setNp(serverInstance1[j + 1]);
                            break;
                        case "rpc":
                            serverInstanceObject.setRpc(serverInstance1[j + 1]);
                            break;
                        default:
                            break;
                    }
                }

                // Same key form as the lookup: with no instance name the key is the server name
                // alone, otherwise it is like INST1\DB1.
                String instanceName1 = (serverInstanceObject.getInstanceName() == null) ? "" : (serverInstanceObject.getInstanceName() + "\\");
                if (!instanceLookup.containsKey(instanceName1 + serverInstanceObject.getServerName()))
                {
                    instances.add(serverInstanceObject);
                    // Recording the key stops a later record for the same instance in this message
                    // from being added twice.
                    instanceLookup.put(instanceName1 + serverInstanceObject.getServerName(), 1);
                }
            }
        }

        return instances;
    }

    public String description()
    {
        // The ip label is filled from the server name, not from the stored IP address.
        return "ip: " + getServerName() + ", instanceName: " + getInstanceName() + ", tcpPort: " + Integer.toString(getTcpPort());
    }
}
