package valrorel.eft.opi.messages;

import java.awt.Point;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the EPS host framework: decodes the signature data a PIN pad sends, ASCII points
 * "x,y" separated by ';'.
 */
public final class OPIParser
{
	private OPIParser()
	{
	}

	public static Point[] decodeSignature(byte[] data)
	{
		List<Point> points = new ArrayList<Point>();
		for (String point : new String(data, StandardCharsets.US_ASCII).split(";"))
		{
			String[] xy = point.trim().split(",");
			if (xy.length == 2)
			{
				points.add(new Point(Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim())));
			}
		}
		return points.toArray(new Point[points.size()]);
	}
}
