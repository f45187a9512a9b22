package beldetia.struc.sgroup;

public class MulticenterSgroup extends beldetia.struc.Sgroup {
}
