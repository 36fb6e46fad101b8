/*
 * Extracts the tower ID and message texts from an IP30 RPC reply. parse clears texts and towerId
 * and hands the string to RpcXml with IP30 as the root tag. On success it walks each
 * MessageTextListGet element, taking TowerID from its output and every Text child of its TextList.
 * errorText is copied from the parser whether parsing succeeds or fails.
 */
package com.obtafen.ip30.core;

import java.util.ArrayList;

import app.auth.rpc.Element;
import app.auth.rpc.RpcXml;

public class MessageTextParser
{
    public ArrayList<String> texts;
    public String towerId;    
    public String errorText;
    
    public MessageTextParser()
    {
        texts = new ArrayList<String>();
        towerId = null;    
        errorText = "";
    }
    
    public boolean parse(String strResponse)
    {
        texts = new ArrayList<String>();
        towerId = null;
        
        RpcXml rpc = new RpcXml();
        rpc.rootTag = "IP30";
        if (rpc.parseResponse(strResponse))
        {
            for (Element element : rpc.response.elements)
            {
                // With several MessageTextListGet elements, towerId comes from the last one and
                // texts collects entries from all of them.
                if (element.name.equals("MessageTextListGet"))
                {
                    towerId = element.output.getValue("TowerID");
                    
                    Element.Node textList = element.output.getChild("TextList");
                    if (textList != null)
                    {
                        for (Element.Node text : textList.children)
                        {
                            if (text.name.equals("Text"))
                            {
                                texts.add(text.value);
                            }
                        }
                    }                    
                }
            }
            
            errorText = rpc.errorMessage;
            
            return true;
        }
        else
        {
            errorText = rpc.errorMessage;
            
            return false;
        }
    }
}
