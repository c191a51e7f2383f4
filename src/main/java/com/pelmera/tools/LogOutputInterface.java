/*
 * A no-op logging base that LogOutput extends, overriding both methods.
 */
package com.pelmera.tools;

public class LogOutputInterface
{

public void log(int log_level_priority, String message)
{
}


public void error(String sourceName, String Message, Exception e)
{
}

}
