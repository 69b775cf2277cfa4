package unnamed;

public class GameScreen
{
    
    public GameScreen(int mode, boolean emitsSmoke, boolean debug, boolean hasHoodSmoke, boolean isCellBurning, boolean active3)
    {
        this();
        this.alpha = AngleTable.next();
        
        this.districtNames = new String[]{ "", "", "", "", "", "", "" };
        String[] districtDescs = { "", "", "", "", "", "", "" };
        this.cellLabels = new String[]{ "", "", "", "", "", "" };
        
        // Seven rows of int data
        this.cellPairs = new int[][]
        {
            readIntArray(239, ""),
            readIntArray(13, ""),
            readIntArray(41, ""),
            readIntArray(80, ""),
            readIntArray(13, ""),
            readIntArray(48, ""),
            readIntArray(152, "")
        };
        
        this.cellTarget = current2;
        
        // Store mode config
        this.mode = mode;
        this.emitsSmoke = emitsSmoke;
        this.debug = debug;
        this.hasHoodSmoke = hasHoodSmoke;
        this.isCellBurning = isCellBurning;
        this.active3 = active3;
        
        // Init transient state
        this.atGoal = false;
        this.frameIndex2 = -1;
        
        // Reset per-run counters
        this.atEnd = false;
        this.finished = false;
        this.braking = false;
        this.count = 0;
        this.frameIndex = 0;
        this.brakeInput = 0;
        this.hasMinimap = false;
        
        this.lastIndex = -1;
        this.lapsDone = 1;
        this.chasing = false;
        this.blocked = false;
        this.checkpointPassed = null;
        this.dead = false;
        this.active = false;
        this.closed = false;
        
        this.failed = false;
        this.alarmLevel = 0;
        
        this.cellValue = this.mode == 1 ? 100 : 300;
    }
}
