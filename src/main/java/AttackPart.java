/**
 * One part of an attack: what a hit by it does. Loaded from the fighter data, 16 bytes per part
 * (BattleUnit.loadStateData), in init's order.
 */
public final class AttackPart {
	/**
	 * Bits: 2 high, 4 mid, 8 low, 16 reaches a unit one level away, 64 and 512 invite a sidestep,
	 * 256 pushes harder when repeated, 1024 heavy, 2048 unblockable.
	 */
	public int flags;
	/** Frames the defender stays stunned (its recoveryTime). */
	public int hitStun;
	/** Guard meter the defender loses when it blocks (the attacker when its hit is turned back). */
	public int meterCost;
	/** Guard meter the attacker gains when the hit lands or is blocked. */
	public int meterGain;
	/** Push velocity given to the defender, fixed point (x away from the attacker, y up). */
	public int pushX;
	public int pushY;
	/** Score for the player when it lands. */
	public int points;
	/** Life taken by a clean hit. */
	public int damage;

	/**
	 * The data's field order: u16 flags, u16 hitStun, u16 meterCost, u16 meterGain, s16 pushX,
	 * u16 pushY, u16 points, s16 damage. pushX and pushY arrive already scaled by 1024.
	 */
	public void init(int flags, int hitStun, int meterCost, int meterGain, int pushX, int pushY,
			int points, int damage) {
		this.flags = flags;
		this.hitStun = hitStun;
		this.meterCost = meterCost;
		this.meterGain = meterGain;
		this.pushX = pushX;
		this.pushY = pushY;
		this.points = points;
		this.damage = damage;
	}

	/** Whether any of the bits in mask is set. */
	public boolean hasFlag(int mask) {
		return (flags & mask) != 0;
	}
}
