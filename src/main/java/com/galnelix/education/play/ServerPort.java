/*
 * Keeps one DRM server port in a static field, so every ServerPort instance reads and writes the
 * same value; getServerPort creates a shared instance on first call.
 */
package com.galnelix.education.play;

public class ServerPort
{
    private static int drmServerPort;

    public int getDrmServerPort()
    {
        return drmServerPort;
    }

    public void setDrmServerPort(int drmServerPort)
    {
        ServerPort.drmServerPort = drmServerPort;
    }

    private static ServerPort serverPort;

    public static ServerPort getServerPort()
    {
        if (serverPort == null)
        {
            serverPort = new ServerPort();
        }
        return serverPort;
    }
}
