-- KEYS[1]: topic sorted set; ARGV[1]: now (ms); ARGV[2]: offset; ARGV[3]: fetch size
-- Returns the due ids and reschedules each one retry delay from now.
local ids = redis.call('ZRANGEBYSCORE', KEYS[1], '-inf', ARGV[1], 'LIMIT', ARGV[2], ARGV[3])
for _, id in ipairs(ids) do
    redis.call('ZADD', KEYS[1], tonumber(ARGV[1]) + #delayMills, id)
end
return ids
