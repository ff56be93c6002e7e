/** One landed hit, kept by the defender until its hits are resolved. */
public final class HitRecord {
	/** Index of the attacker in GameCanvas.actors. */
	public int attacker;
	/** Index of the defender in GameCanvas.actors. */
	public int defender;
	/** The attacker's stateIndex when the hit landed. */
	public int state;
	/** Contact point (centre of the two boxes' overlap), world fixed point. */
	public int x;
	public int y;

	/** The two box indexes are accepted as the caller passes them; nothing reads them. */
	public void set(int attacker, int defender, int attackBox, int defendBox, int state, int x, int y) {
		this.attacker = attacker;
		this.defender = defender;
		this.state = state;
		this.x = x;
		this.y = y;
	}
}
