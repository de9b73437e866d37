/*
 * Splits one tagger morphology string on "|" and sorts each part into case, gender, number,
 * comparison or person by matching it against fixed value sets. All five fields start as empty
 * strings, and a category stays empty when no part matches it.
 */
package de.daltalia.mk.nappi.morphology.mate;

public class MorphologyInformation {

	private String gender = "";
	private String person = "";
	private String number = "";
	private String kasus = "";
	private String komparation = "";
	
	public MorphologyInformation(String information){
		
		// "_" means the token has no morphology, so every field stays empty. A null argument
		// throws NullPointerException here.
		if(information.equals("_")){
			return;
		}
		
		// For example, "nom|sg|masc" splits into nom, sg and masc, which set kasus, number and
		// gender and leave komparation and person empty.
		String[] info = information.split("\\|");
		
		for(String part : info){
			
			// String.matches must match the whole part, so "nom" counts but "nomx" does not. Parts
			// that match nothing are ignored, and a later part in the same category overwrites an
			// earlier one.
			if(part.matches("dat|nom|acc|gen")){
				this.kasus = part;
			}else if(part.matches("masc|neut|fem")){
				this.gender = part;
			}else if(part.matches("sg|pl")){
				this.number = part;
			}else if(part.matches("comp|sup")){
				this.komparation = part;
			}else if(part.matches("\\d")){
				this.person = part;
			}
			
		}
		
	}

	public String getPerson() {
		return person;
	}

	public void setPerson(String person) {
		this.person = person;
	}

	public String getKomparation() {
		return komparation;
	}

	public void setKomparation(String komparation) {
		this.komparation = komparation;
	}

	@Override
	public String toString() {
		return "MorphologyInformation [gender=" + gender + ", number=" + number
				+ ", kasus=" + kasus + ", komparation=" + komparation + "]";
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getKasus() {
		return kasus;
	}

	public void setKasus(String kasus) {
		this.kasus = kasus;
	}
	
}
