/*
 * Loads named int and float constants from a comma-separated text stream into fixed-size parallel
 * name and value arrays, and keeps them in step with a server through an optional TCPClient. On
 * each line the last field is the value, where a '.' makes it a float, and the earlier fields
 * joined by '_' form the name; lines starting with "sep" are skipped. Callers resolve a name to an
 * id once with getConstantId, then read and write by id. putConstant* writes locally and sends
 * TYPE_name=value, and update() drains incoming messages of the same form into the local arrays.
 */
package com.pelmera.tools;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ConstantsManager
{
    private LogOutputInterface DebugLogOutput = null;
	private int DebugLogLevel = 2;
	private TCPClient m_TcpClient = null;
    
    /**
     * Capacity per type; registering a 101st int or float throws.
     */
    private final static int MAX_INTS   = 100;
    private final static int MAX_FLOATS = 100;
    /**
     * Next free slot and count per type; only ids below these hold loaded constants.
     */
    private int index_int   = 0;
    private int index_float = 0;
    private int[] constant_int;
    private float[] constant_float;
    private String[] name_int;
    private String[] name_float;
    
    /**
     * Selectors for getConstantId, which keeps separate namespaces, so the same name can exist as
     * both an int and a float.
     */
    public final static int TYPE_INT = 0;
    public final static int TYPE_FLOAT = 1;
    
    /**
     * Parses the stream at construction time, so any parse error escapes the constructor.
     * logoutput must be non-null because it is used before loading starts.
     */
    public ConstantsManager(
    		LogOutputInterface logoutput,
    		int logging_level,
    		TCPClient connection_to_server,
    		InputStream constants_file_inputstream_to_read) throws Exception
    {
    	constant_int = new int[MAX_INTS];
    	constant_float = new float[MAX_FLOATS];
    	
    	name_int = new String[MAX_INTS];
    	name_float = new String[MAX_FLOATS];
    	
    	DebugLogOutput = logoutput;
    	DebugLogLevel = logging_level;
		m_TcpClient = connection_to_server;

		DebugLogOutput.log(DebugLogLevel, "ConstantsManager creating with TCPClient: "+connection_to_server);

    	loadConstantsFromFileInputStream( constants_file_inputstream_to_read );
    }
    
    /**
     * Returns the internal array itself, always of length MAX_INTS; entries at or beyond
     * getConstantCountINT are unused.
     */
    public int[] getConstantsArrayINT()
    {
    	return constant_int;
    }
    public float[] getConstantsArrayFLOAT()
    {
    	return constant_float;
    }
    public int getConstantCountINT()
    {
    	return index_int;
    }
    public int getConstantCountFLOAT()
    {
    	return index_float;
    }
    public String[] getConstantNamesArrayINT()
    {
    	return name_int;
    }
    public String[] getConstantNamesArrayFLOAT()
    {
    	return name_float;
    }

    public TCPClient getTcpClient()
    {
    	return m_TcpClient;
    }
    
    public void loadConstantsFromFileInputStream(
    		InputStream constants_file_inputstream_to_read
    		)
    throws Exception
    {
    	// A null stream loads nothing and does not throw.
    	if (constants_file_inputstream_to_read != null)
    	{
    		InputStreamReader isr = new InputStreamReader( constants_file_inputstream_to_read );
    		BufferedReader br = new BufferedReader( isr );
    		
    		// read
        	String line;
        	String[] details;
        	int linenum = 0;
        	String constant_name;
    		while (true)
    		{
    			line = br.readLine();
    			if (line == null)
    				break;
    			
    			// The trim lets an indented "sep" line be skipped too.
    			if (!line.trim().startsWith("sep"))
    			{
    				linenum++;

    				// For example, a line reading "player", speed, 2.5 gives the fields player,
    				// speed, 2.5, which registers the float 2.5 as player_speed. A blank line
    				// splits into one empty field that serves as both name and value, so
    				// Integer.parseInt("") throws and loading stops.
    				details = clearStrings( line.split(",") );
    				
    				constant_name = new String(details[0]);
    				
					// allow for all details before last to be part of the name
    				for (int i=1;i<details.length-1;i++)
    				{
    					constant_name += "_" + details[i];
    				}
    				
    				// add constant
    				registerConstant(constant_name, details[details.length-1]);
    			}
    		}
    		br.close();
    		isr.close();
    	}
    }
    /**
     * Trims each field in place; a field that starts with a quote loses its first and last
     * characters, whatever the last one is, and a lone quote makes substring(1, 0) throw.
     */
    private String[] clearStrings(String[] elements)
    {
    	for (int i=0;i<elements.length;i++)
    	{
    		elements[i] = elements[i].trim();
    		if (elements[i].length() > 0)
    		{
				// strip surrounding quotes
				if (elements[i].charAt(0) == '"')
					elements[i] = elements[i].substring(1, elements[i].length()-1);
    		}
    	}
    	return elements;
    }
    
    private int registerConstant(String constant_name, String initial_value) throws Exception
    {
    	// The type is decided only by a '.' in the text: "3" is an int, "3.0" a float, and "1e5"
    	// goes to parseInt and throws.
    	if (initial_value.contains("."))
    	{
    		return registerConstantFloat(constant_name, Float.parseFloat(initial_value));
    	}
    	else
    	{
    		return registerConstantInt(constant_name, Integer.parseInt(initial_value));
    	}
    }

    private int registerConstantInt(String constant_name, int initial_value) throws Exception
    {
    	if (index_int < MAX_INTS)
    	{
    		// The id is the insertion position, so ids follow the order of lines in the file.
    		int id = index_int;
        	name_int[id] = constant_name;
        	constant_int[id] = initial_value;
        	index_int++;
        	DebugLogOutput.log(DebugLogLevel, "ConstantsManager.registerConstant() registered name:"+constant_name+", type:INT, initial value:"+initial_value+", for id:"+id);
        	return id;
    	}
    	else throw new Exception("ConstantsManager.registerConstant() name:"+constant_name+", type:INT, no more ints possible! In Code extend MAX_INTS!");
    }

    private int registerConstantFloat(String constant_name, float initial_value) throws Exception
    {
    	if (index_float < MAX_FLOATS)
    	{
    		int id = index_float;
        	name_float[id] = constant_name;
        	constant_float[id] = initial_value;
        	index_float++;
        	DebugLogOutput.log(DebugLogLevel, "ConstantsManager.registerConstant() registered name:"+constant_name+", type:FLOAT, initial value:"+initial_value+", for id:"+id);
        	return id;
    	}
    	else throw new Exception("ConstantsManager.registerConstant() name:"+constant_name+", type:FLOAT, no more floats possible! In Code extend MAX_FLOATS!");
    }
    
    /**
     * Linear search by exact name; with duplicate names the first registered wins. Throws when the
     * name is missing or the type is unknown.
     */
    public int getConstantId(String constant_name, int type) throws Exception
    {
    	switch (type)
    	{
    	case TYPE_INT:
        	for(int i=0;i<index_int;i++)
        	{
        		if (name_int[i].compareTo(constant_name) == 0)
        		{
        			return i;
        		}
        	}
    		throw new Exception("ConstantsManager.getConstantId() name:"+constant_name+", type:int, does not exist!");
    	case TYPE_FLOAT:
    		for(int i=0;i<index_float;i++)
    		{
    			if (name_float[i].compareTo(constant_name) == 0)
        		{
    				return i;
        		}
    		}
    		throw new Exception("ConstantsManager.getConstantId() name:"+constant_name+", type:float, does not exist!");
        default:
        	throw new Exception("ConstantsManager.getConstantId() name:"+constant_name+" unknown type! ("+type+")");
        }
    }
    
    /**
     * The local value is written before sending, so it is kept if sending fails. An invalid id
     * throws inside the try and is logged, not rethrown.
     */
    public void putConstantINT(int id, int new_value)
    {
    	try
    	{
        	constant_int[id] = new_value;
        	if (m_TcpClient != null)
        		m_TcpClient.sendMessage( "INT_" + name_int[id] + "=" + new_value );
    	}
        catch (Exception e)
        {
        	DebugLogOutput.error("ConstantsManager.putConstantINT()", "Exception", e);
        }
    }
    public void putConstantFLOAT(int id, float new_value)
    {
    	try
    	{
        	constant_float[id] = new_value;
        	if (m_TcpClient != null)
        		m_TcpClient.sendMessage( "FLOAT_" + name_float[id] + "=" + new_value );
    	}
        catch (Exception e)
        {
        	DebugLogOutput.error("ConstantsManager.putConstantFLOAT()", "Exception", e);
        }
    }
    
    /**
     * No range check; the id is expected to come from getConstantId.
     */
    public int getConstantINT(int id)
    {
    	return constant_int[id];
    }
    public float getConstantFLOAT(int id)
    {
    	return constant_float[id];
    }
    /**
     * Runs the linear name search on every call; getConstantId followed by getConstantFLOAT avoids
     * repeating it.
     */
    public float getConstantSLOW_float(String float_name) throws Exception
    {
    	return getConstantFLOAT(getConstantId(float_name, ConstantsManager.TYPE_FLOAT));
    }
    
    /**
     * Applies every message available right now and returns true if at least one was applied. The
     * first malformed message or unknown name throws into the catch, which ends this call but
     * keeps the values already applied.
     */
    public boolean update()
    {
    	boolean update_received = false;
    	if (m_TcpClient != null)
    	{
    		try
			{
				String received_message = m_TcpClient.receiveMessage_ifAvailable();
				int pos_of_equal_sign;
	        	int id;
	        	String constant_name;
	        	while ( received_message != null &&  received_message.length() > 0 )
	        	{
	        		pos_of_equal_sign = received_message.indexOf('=');
	        		// Requires at least one character before '='. For example, in
	        		// "FLOAT_gravity=9.8" the '=' is at 13, so substring(6, 13) gives gravity and
	        		// the value is 9.8.
	        		if (pos_of_equal_sign > 0)
	        		{
	            		if (received_message.startsWith("INT_"))
	            		{
	            			constant_name = received_message.substring(4, pos_of_equal_sign);
	            			id = getConstantId(constant_name, ConstantsManager.TYPE_INT);
	            			int new_value = Integer.parseInt(received_message.substring(pos_of_equal_sign+1));
	            			DebugLogOutput.log(DebugLogLevel, "received updated value from server INT: "+constant_name+" (local id: "+id+") new value: "+new_value+" (old value: "+constant_int[id]+")");
	            			// Writes the array directly instead of calling putConstantINT, so a
	            			// value received from the server is not sent back to it.
	            			constant_int[id] = new_value;
	            		}
	            		else if (received_message.startsWith("FLOAT_"))
	            		{
	            			constant_name = received_message.substring(6, pos_of_equal_sign);
	            			id = getConstantId(constant_name, ConstantsManager.TYPE_FLOAT);
	            			float new_value = Float.parseFloat(received_message.substring(pos_of_equal_sign+1));
	            			DebugLogOutput.log(DebugLogLevel, "received updated value from server FLOAT: "+constant_name+" (local id: "+id+") new value: "+new_value+" (old value: "+constant_float[id]+")");
	            			constant_float[id] = new_value;
	            		}
	            		else throw new Exception("unknown message received from server! ("+received_message+")");
	        		} else throw new Exception("message received from server does not contain = sign! ("+received_message+")");
	        		
	        		update_received = true;
	        		// The loop ends once the client returns null or an empty message.
	        		received_message = m_TcpClient.receiveMessage_ifAvailable();
	        	}
			}
    		catch (Exception e)
    		{
            	DebugLogOutput.error("ConstantsManager.update()", "Exception", e);
			}
    	}
    	
    	return update_received;
    }
}
