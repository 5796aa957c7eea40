/*
 * Converts a TerminalEventDto into a TerminalEvent by copying each non-null field, and creates the
 * target only once there is something to set. A null input, or one where every checked field is
 * null and resourceIdInArr is empty, yields null instead of an empty event.
 */
package com.ai.bss.terminal.event.utils;

import com.ai.bss.terminal.event.model.TerminalEvent;
import com.ai.bss.terminal.event.model.TerminalEventDto;

public class TerminalEventDtoUtil {
	/**
	 * Example: a DTO with only resourceId set returns an event carrying just that resourceId. The
	 * DTO's messageTypeCode is stored through setMessageType, and resourceSpecId and messageTypeId
	 * are copied under the same names.
	 */
	public static TerminalEvent transformationParametersForTerminalEventDto(TerminalEventDto terminalEventDto) {
        TerminalEvent te=null;
        if(terminalEventDto!=null){
            if(terminalEventDto.getTerminalEventId()!=null){
                if(te==null){
                    te=new TerminalEvent();
                }
                te.setTerminalEventId(terminalEventDto.getTerminalEventId());
            }
            if(terminalEventDto.getResourceId()!=null){
                if(te==null){
                    te=new TerminalEvent();
                }
                te.setResourceId(terminalEventDto.getResourceId());
            }
            if(terminalEventDto.getResourceSpecId()!=null){
                if(te==null){
                    te=new TerminalEvent();
                }
                te.setResourceSpecId(terminalEventDto.getResourceSpecId());
            }
            if(terminalEventDto.getEventSpecId()!=null){
                if(te==null){
                    te=new TerminalEvent();
                }
                te.setEventSpecId(terminalEventDto.getEventSpecId());
            }
            if(terminalEventDto.getMessageTypeId()!=null){
                if(te==null){
                    te=new TerminalEvent();
                }
                te.setMessageTypeId(terminalEventDto.getMessageTypeId());
            }
            if(terminalEventDto.getMessageTypeCode()!=null){
                if(te==null){
                    te=new TerminalEvent();
                }
                te.setMessageType(terminalEventDto.getMessageTypeCode());
            }
            // A non-empty resourceIdInArr only ensures that a TerminalEvent is returned. Its
            // elements are not copied onto the event.
            if(terminalEventDto.getResourceIdInArr()!=null&&terminalEventDto.getResourceIdInArr().size()!=0) {
                if (te == null) {
                    te = new TerminalEvent();

                }
            }
        }
        return te;
	}
}
