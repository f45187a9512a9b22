package beldetia.struc.sgroup;

public class RepeatingUnitSgroup extends beldetia.struc.Sgroup {
}
