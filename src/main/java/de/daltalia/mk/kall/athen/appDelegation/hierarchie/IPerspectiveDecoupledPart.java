package de.daltalia.mk.kall.athen.appDelegation.hierarchie;

/**
 * Implemented by parts that are coupled to the perspective when they become visible and decoupled from it when they are hidden
 */
public interface IPerspectiveDecoupledPart {


	/**
	 * MasterPart's part listener calls this when the part becomes visible.
	 */
	public void coupleToPerspective();

	/**
	 * MasterPart's part listener calls this when the part is hidden.
	 */
	public void decoupleFromPerspective();
}
