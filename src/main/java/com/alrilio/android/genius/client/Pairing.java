/*
 * Holds one tee-time slot of a round with a list of four players, where open seats are marked by
 * id -1. The slot and its nested PairingPlayer entries can be passed between Android components as
 * Parcelables. Equality and hashing use only the slot id.
 */
package com.alrilio.android.genius.client;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

/**
 * Java representation of a pairing slot.
 */
public class Pairing implements Parcelable {

	public static final int N_PLAYERS_PER_SLOT = 4;
	
	public int slotId;
	public Date teeAt;
	
	public ArrayList<PairingPlayer> players;
	
	public static class PairingPlayer implements Parcelable, Comparable<PairingPlayer> {
		/**
		 * Marker used for both ids of an open seat; Pairing passes it as attendanceId and role
		 * when it creates empty players.
		 */
		public static final int EMPTY_PLAYER = -1;
		/** the id of the attendance entity of the player or -1 if this slot is open */
		public int attendanceId = EMPTY_PLAYER;
		/** the id of the actual attendance. */
		public int actAttendanceId = EMPTY_PLAYER;
		/** the participation id of this player on the round. */
		public int participationId;
		/** the blind id of this player. */
		public int blindId;
		/** the name of the player associated with this slot or null */
		public String handle;
		/** the role value of this player */
		public int role;
		/** the current scores for this player. This can be a null array */
		public int[] score;
		
		/**
		 * Only the attendance id, role, handle and score are set here; actAttendanceId stays
		 * EMPTY_PLAYER, and participationId and blindId stay 0 until assigned directly.
		 */
		public PairingPlayer(int attendanceId, int role, 
				String handle, int[] score) {
			this.attendanceId = attendanceId;
			this.handle = handle;
			this.role = role;
			this.score = score;
		}
		
		/**
		 * Reads fields in exactly the order writeToParcel writes them; changing one order without
		 * the other mixes up the ints. A null score array comes back as null.
		 */
		public PairingPlayer(Parcel parcel) {
			attendanceId = parcel.readInt();
			actAttendanceId = parcel.readInt();
			participationId = parcel.readInt();
			blindId = parcel.readInt();
			handle = parcel.readString();
			role = parcel.readInt();
			score = parcel.createIntArray();
		}
		
		public static final Parcelable.Creator<PairingPlayer> CREATOR =
			new Parcelable.Creator<PairingPlayer>() {

			@Override
			public PairingPlayer createFromParcel(Parcel parcel) {
				return new PairingPlayer(parcel);
			}

			@Override
			public PairingPlayer[] newArray(int size) {
				return new PairingPlayer[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(attendanceId);
			dest.writeInt(actAttendanceId);
			dest.writeInt(participationId);
			dest.writeInt(blindId);
			dest.writeString(handle);
			dest.writeInt(role);
			dest.writeIntArray(score);
		}
		
		@Override
		public int compareTo(PairingPlayer another) {
			// Orders players by handle with String.compareTo, which is case-sensitive.
			return handle.compareTo(another.handle);
		}
	}
	
	public Pairing(int slotId, Date date) {
		this.slotId = slotId;
		this.teeAt = date;
		// Every slot starts with four open players, so positions 0 to 3 already exist for
		// setPlayer.
		players = new ArrayList<Pairing.PairingPlayer>(N_PLAYERS_PER_SLOT);
		for (int i = 0; i < N_PLAYERS_PER_SLOT; i++) {
			players.add(new PairingPlayer(PairingPlayer.EMPTY_PLAYER, PairingPlayer.EMPTY_PLAYER, null, null));
		}
	}

	public Pairing(Parcel parcel) {
		slotId = parcel.readInt();
		// teeAt travels through the parcel as epoch milliseconds.
		teeAt = new Date(parcel.readLong());
		
		Parcelable[] temp = parcel.readParcelableArray(PairingPlayer.class.getClassLoader());
		players = new ArrayList<Pairing.PairingPlayer>(N_PLAYERS_PER_SLOT);
		// Every parceled player is copied, whatever the count; the capacity of four is only an
		// initial size.
		for (Parcelable p : temp) {
			players.add((PairingPlayer) p);
		}
	}

	public static final Parcelable.Creator<Pairing> CREATOR =
		new Parcelable.Creator<Pairing>() {

			@Override
			public Pairing createFromParcel(Parcel parcel) {
				return new Pairing(parcel);
			}

			@Override
			public Pairing[] newArray(int size) {
				return new Pairing[size];
			}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(slotId);
		dest.writeLong(teeAt.getTime());
		dest.writeParcelableArray(getPlayerArray(), 0);
	}

	public PairingPlayer[] getPlayerArray() {
		return players.toArray(new PairingPlayer[players.size()]);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Slot 5 hashes to 36. Hashing only slotId matches equals, so pairings behave consistently
		// in hash sets and maps.
		int result = prime + slotId;
		return result;
	}
	
	/**
	 * To be deemed the same, only the slot ids need to be the same.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Pairing other = (Pairing) obj;
		if (slotId != other.slotId)
			return false;
		return true;
	}

	public void setPlayer(int position, PairingPlayer player) {
		// Replaces in place with List.set, so the position must already exist (0 to 3 for a new
		// Pairing); any other position throws IndexOutOfBoundsException.
		players.set(position, player);
	}
	
	public void setPlayer(int position, int attendanceId, int role, String handle) {
		setPlayer(position, attendanceId, role, handle, null);
	}
	
	public void setPlayer(int position, int attendanceId, int role, String handle, int[] scores) {
		setPlayer(position, new PairingPlayer(attendanceId, role, handle, scores));
	}

	public void clearPlayer(int playerIndex) {
		// Removes the player and appends an empty one, so later players shift forward: clearing
		// index 1 of [A, B, C, D] gives [A, C, D, empty], and the size stays four.
		players.remove(playerIndex);
		players.add(new PairingPlayer(PairingPlayer.EMPTY_PLAYER, PairingPlayer.EMPTY_PLAYER, null, null));
	}
}
