package com.obtafen.ip30.core;

import com.obtafen.util.DataUtils;

import java.util.Objects;

import app.auth.rpc.Element;
import app.auth.rpc.RpcXml;

/**
 * A shift command to dispatch's IP30 gateway, and the shift that its reply holds. The command is
 * the Action "ShiftManagement" with the items Action and the shift's fields; the reply's action of
 * that name carries the shift dispatch holds, times as UTC yyyyMMddHHmmss.
 */
public class ShiftManagement {

	/**
	 * A driver's shift. state 1: begun, 2: ended; breakState: on a break.
	 */
	public static class Shift implements Cloneable {
		public String personId = "";
		public String personName = "";
		public String carId = "";
		public String Id = "";
		public long startingTime = 0;
		public long endTime = 0;
		public int odometerReading = 0;
		public int taximeterDistance = 0;
		public int state = 0;
		public boolean breakState = false;
		public String errorText = "";
		public String printText = "";

		@Override
		public Shift clone() {
			try {
				return (Shift) super.clone();
			} catch (CloneNotSupportedException e) {
				throw new AssertionError(e);
			}
		}

		@Override
		public boolean equals(Object other) {
			if (!(other instanceof Shift))
				return false;
			Shift that = (Shift) other;
			return Objects.equals(personId, that.personId) && Objects.equals(personName, that.personName)
					&& Objects.equals(carId, that.carId) && Objects.equals(Id, that.Id)
					&& startingTime == that.startingTime && endTime == that.endTime
					&& odometerReading == that.odometerReading && taximeterDistance == that.taximeterDistance
					&& state == that.state && breakState == that.breakState
					&& Objects.equals(errorText, that.errorText) && Objects.equals(printText, that.printText);
		}

		@Override
		public int hashCode() {
			return Objects.hash(personId, personName, carId, Id, startingTime, endTime, odometerReading,
					taximeterDistance, state, breakState, errorText, printText);
		}
	}

	/** The command: 1, 4 and 5 carry the driver's shift, 2 and 3 none (ShiftRequest.canSend). */
	public int action = 0;
	public Shift shift = new Shift();

	public Element GetCommand() {
		Element command = new Element();
		command.name = "ShiftManagement";
		command.input.addIntAttribute("Action", action, true);
		command.input.addTextAttribute("PersonID", shift.personId, true);
		command.input.addTextAttribute("PersonName", shift.personName, true);
		command.input.addTextAttribute("CarID", shift.carId, true);
		command.input.addTextAttribute("ID", shift.Id, true);
		command.input.addTextAttribute("StartingTimeUTC", DataUtils.formatTimestamp(shift.startingTime), true);
		command.input.addTextAttribute("EndTimeUTC", DataUtils.formatTimestamp(shift.endTime), true);
		command.input.addIntAttribute("OdometerReading", shift.odometerReading, true);
		command.input.addIntAttribute("TaximeterDistance", shift.taximeterDistance, true);
		command.input.addIntAttribute("State", shift.state, true);
		command.input.addIntAttribute("BreakState", shift.breakState ? 1 : 0, true);
		return command;
	}

	/**
	 * Takes the shift from dispatch's reply. On a refused or unreadable reply it returns false and
	 * leaves the reason in shift.errorText.
	 */
	public boolean setFromScmCommand(String xml) {
		RpcXml rpcXml = new RpcXml();
		rpcXml.rootTag = "IP30";
		if (!rpcXml.parseResponse(xml) || rpcXml.response.code != 0) {
			shift.errorText = rpcXml.response.message.isEmpty() ? rpcXml.errorMessage : rpcXml.response.message;
			return false;
		}
		Element reply = rpcXml.response.findElement("ShiftManagement");
		if (reply == null || reply.index != 0) {
			shift.errorText = reply != null ? reply.text : "No shift in the reply.";
			return false;
		}
		Element.Node items = reply.output;
		Shift result = new Shift();
		result.personId = items.getValueOrDefault("PersonID", "");
		result.personName = items.getValueOrDefault("PersonName", "");
		result.carId = items.getValueOrDefault("CarID", "");
		result.Id = items.getValueOrDefault("ID", "");
		result.startingTime = timeOf(items, "StartingTimeUTC");
		result.endTime = timeOf(items, "EndTimeUTC");
		result.odometerReading = items.getIntChild("OdometerReading", 0);
		result.taximeterDistance = items.getIntChild("TaximeterDistance", 0);
		result.state = items.getIntChild("State", 0);
		result.breakState = items.getIntChild("BreakState", 0) != 0;
		result.printText = items.getValueOrDefault("PrintText", "");
		shift = result;
		return true;
	}

	private static long timeOf(Element.Node items, String name) {
		Element.Node item = items.getChild(name);
		return item != null ? item.getLongValue(0) : 0;
	}
}
